/*
 * Process-wide static fields that the activities, the Bluetooth classes, the service and the
 * announcer read and write directly, with no locking. They last only as long as the process and
 * start again from these initial values when it restarts.
 */
package com.brasanex;

import android.content.Context;

public class AppState
{
	/**
	 * ProgressAnnouncer and OnClearFromRecentService reach the main screen only through this
	 * field.
	 */
	public static MainActivity mainActivity;
	public static Context activityContext;
	public static boolean typingTimerRunning = false;
	public static boolean typingTimedOut = false;
	public static boolean speakMessage = true;
	public static boolean showBraille = true;
	public static boolean broadcasting = false;
	public static boolean autoConnectPending = false;
	public static boolean autoConnectEnabled = true;
	public static boolean loggingEnabled = false;
	public static boolean fromDownloadsFolder = false;
	public static boolean licenseRequired = true;
	public static int activatedDeviceCount = 0;
	public static int maxActivatedDevices = 10;
	public static int receivedLanguage;
	public static int messageEncoding;
	/**
	 * The array is sized once, from the initial maxActivatedDevices of 10. LicenseManagement
	 * compares activatedDeviceCount with maxActivatedDevices before it stores a USN.
	 */
	public static String[] activatedDevices = new String[maxActivatedDevices];
	public static String activeTable = "";
	public static String currentTableName = "";
	public static String currentTableLanguage = "";
	public static String nickName = "";
	public static String defaultNickName = "";
	public static String lastConnectedDevice = "";
	public static String licenseMessage = "";
	public static String savedSetting;
	public static String configKey = "";
}
