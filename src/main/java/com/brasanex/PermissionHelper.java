/*
 * Checks and requests three runtime permission groups: storage, location and Bluetooth. A group
 * counts as held only when every permission in it is granted. Requests report back to the
 * activity's onRequestPermissionsResult under the codes used here.
 */
package com.brasanex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class PermissionHelper
{
	public static final int REQUEST_BLUETOOTH_PERMISSION = 4000;
	private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

	private static boolean granted(Context context, String[] permissions)
	{
		for (String permission : permissions)
		{
			// Checking with this process's own pid and uid gives the same answer as
			// checkSelfPermission.
			if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}
	public static boolean hasStoragePermission(Context context)
	{
		return granted(context, STORAGE);
	}
	public static void requestStoragePermission(Activity activity)
	{
		// Uses MainActivity's request code, which the storage tests expect when they answer the
		// request.
		activity.requestPermissions(STORAGE, MainActivity.REQUEST_EXTERNAL_STORAGE_PERMISSION);
	}
	public static boolean hasLocationPermission(Context context)
	{
		return granted(context, LOCATION);
	}
	public static void requestLocationPermission(Activity activity)
	{
		activity.requestPermissions(LOCATION, MainActivity.REQUEST_LOCATION_PERMISSION);
	}
	public static boolean hasBluetoothPermission(Context context)
	{
		// Before Android 12 (API S) these two are not runtime permissions, so the check passes
		// there without asking.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(context, BLUETOOTH);
	}
	public static void requestBluetoothPermission(Activity activity)
	{
		activity.requestPermissions(BLUETOOTH, REQUEST_BLUETOOTH_PERMISSION);
	}
}
