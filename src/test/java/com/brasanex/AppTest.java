/*
 * Robolectric tests that drive MainActivity through Harness. They cover the start-up screen and
 * licence warning, recreation, saved menu toggles, the storage permission round trip, task
 * removal, logging, and the version and accessibility menus.
 */
package com.brasanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	/**
	 * The configuration file that MainActivity writes to external storage.
	 */
	private final File config = new File(Environment.getExternalStorageDirectory(), "Orbit_Communicator.cfg");

	@Test
	public void startShowsMainScreenAndLicenceWarning()
	{
		// With no licence activated, the main screen opens with a warning dialog. By then the
		// configuration file is already written and the recents service has been started.
		Harness.host(true);
		MainActivity activity = Harness.start().get();
		assertEquals("Orbit Communicator", activity.getActionBar().getTitle());
		assertEquals("not connected", activity.getActionBar().getSubtitle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The license is not activated.", shadowOf(dialog).getMessage());
		assertTrue(config.length() > 0);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(OnClearFromRecentService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void recreatedActivityIsSetUpAgain() throws Exception
	{
		Harness.host(true);
		Harness.activate(Harness.USN);
		// recreate destroys and rebuilds the activity, so connecting afterwards proves the new
		// instance was set up again.
		MainActivity activity = Harness.start().recreate().get();
		Harness.connect(activity, true);
		assertEquals("connected", activity.getActionBar().getSubtitle());
	}

	@Test
	public void togglesPersistAcrossRestart()
	{
		Harness.host(true);
		ActivityController<MainActivity> first = Harness.start();
		Harness.menu(first.get(), R.id.id_showBraille);
		Harness.menu(first.get(), R.id.id_speakMessage);
		// Both items start checked, and one tap turns each off.
		assertFalse(AppState.showBraille || AppState.speakMessage);
		first.pause().stop().destroy();
		// The static fields are reset before the restart, so the unchecked menu items must come
		// from the saved settings rather than from values left in AppState.
		AppState.showBraille = true;
		AppState.speakMessage = true;
		Menu menu = Harness.menu(Harness.start().get());
		assertFalse(menu.findItem(R.id.id_showBraille).isChecked());
		assertFalse(menu.findItem(R.id.id_speakMessage).isChecked());
		assertFalse(AppState.showBraille || AppState.speakMessage);
	}

	@Test
	public void storagePermissionIsAskedThenUsed() throws Exception
	{
		// With host(false), the configuration file appears only after storage access is granted,
		// as the next two assertions show.
		Harness.host(false);
		Harness.activate(Harness.USN);
		MainActivity activity = Harness.start().get();
		assertFalse(config.exists());
		grantAskedStorage(activity);
		assertTrue(config.exists());
		Harness.connect(activity, true);
		// Taking read access away again makes the send-file menu ask once more, and the file
		// picker opens only after the grant.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Harness.menu(activity, R.id.id_sendfile);
		grantAskedStorage(activity);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	/**
	 * Answers the most recent permission request as MainActivity would receive it, with one
	 * GRANTED result for each of the two storage permissions.
	 */
	private static void grantAskedStorage(MainActivity activity)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Takes the activity queued so far, so that a later getNextStartedActivityForResult sees
		// only what starts after the grant.
		shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQUEST_EXTERNAL_STORAGE_PERMISSION, request.requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
		                                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
	}

	@Test
	public void removingTheTaskDisconnects() throws Exception
	{
		// Once connected, connectionState is 3, which is the case in which the service disconnects
		// before stopping itself.
		MainActivity activity = Harness.startActivated();
		Harness.connect(activity, true);
		OnClearFromRecentService service = Robolectric.buildService(OnClearFromRecentService.class).create().get();
		service.onTaskRemoved(new Intent());
		Harness.idle();
		assertEquals("not connected", activity.getActionBar().getSubtitle());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void loggingWritesHandshakeStepsOnlyWhenOn() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		BluetoothSocket socket = Harness.connect(activity, true);
		File log = new File(Environment.getExternalStorageDirectory(), MainActivity.LOGFILE_NAME);
		// The log file is created only after logging is switched on from the menu; it then records
		// the USN that the device sends.
		assertFalse(log.exists());
		Harness.menu(activity, R.id.id_LoggingMenu);
		Harness.feed(socket, Harness.usnPacket(Harness.USN));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains(Harness.USN));
	}

	@Test
	public void versionAndAccessibilityMenus()
	{
		Harness.host(true);
		MainActivity activity = Harness.start().get();
		assertEquals("Version 1.0", Harness.menu(activity).findItem(R.id.id_AppVersion).getTitle());
		Harness.menu(activity, R.id.id_AppVersion);
		// The toast must name the app and end with version 1.0.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Orbit Communicator.*1\\.0"));
		Harness.menu(activity, R.id.id_Accessibility_Settings);
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}
}
