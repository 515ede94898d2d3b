/*
 * Tests the settings screens reached from the options menu. open() picks a menu item and builds
 * the started activity from the peeked intent. The test then works that activity's views, and
 * Harness.result hands its result back to MainActivity. The licence test runs against a local
 * LicenseServer, which it always stops in a finally block.
 */
package com.brasanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import licenseserver.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Test
	public void chosenTableTranslatesMessages() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		TranslationTableActivity tables = open(activity, R.id.id_Translation_Table, TranslationTableActivity.class);
		// Row 1 of the table list is English (US) Grade 2, as the toast below confirms.
		shadowOf((ListView) tables.findViewById(R.id.list)).performItemClick(1);
		Harness.result(activity, tables);
		assertEquals("Translation table: English (US) Grade 2", ShadowToast.getTextOfLatestToast());
		BluetoothSocket socket = Harness.connect(activity, true);
		Harness.written(socket);
		activity.messageInput.setText("the");
		activity.sendButton.performClick();
		// Under Grade 2, the three letters "the" become a single data byte, 0x2e, where "hi" under
		// Grade 1 in LinkTest gave two bytes.
		byte[] packet = {59, 48, 1, 0, 0, 1, 0, 0x2e, 0};
		assertTrue(new String(Harness.written(socket), "ISO-8859-1").contains(new String(packet, "ISO-8859-1")));
	}

	@Test
	public void nicknameIsSentAtHandshakeAndLockedWhileConnected() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		ConfigureNickName nickName = open(activity, R.id.id_Configure_NickName, ConfigureNickName.class);
		((EditText) nickName.findViewById(R.id.txtNickName)).setText(" Ann ");
		nickName.findViewById(R.id.btnSave).performClick();
		Harness.result(activity, nickName);
		BluetoothSocket socket = Harness.connect(activity, false);
		// The surrounding spaces of " Ann " are gone: the handshake carries 3 and then 'A', 'n',
		// 'n'.
		assertArrayEquals(new byte[] {59, 16, 1, 3, 0, 'A', 'n', 'n'}, Harness.written(socket));
		Harness.feed(socket, 59, 16, 0, 0, 0, 8, 2);
		Harness.menu(activity, R.id.id_Configure_NickName);
		assertEquals("Nickname can't be set while the device is connected.", ShadowToast.getTextOfLatestToast());
		// While connected, the menu item only shows a toast and starts nothing, so there is no
		// pending request.
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void licenceServerRefusalIsShownAndNothingActivated() throws Exception
	{
		// A fixed port; stop(0) in the finally block frees it right away even when an assertion
		// fails.
		HttpServer server = LicenseServer.start(8642);
		try
		{
			Harness.host(true);
			MainActivity activity = Harness.start().get();
			LicenseManagement licence = open(activity, R.id.id_ActivateLicenseMenu, LicenseManagement.class);
			((EditText) licence.findViewById(R.id.txtUsn)).setText(Harness.USN);
			licence.findViewById(R.id.btnActivate).performClick();
			// An empty key is caught before anything is sent, and the screen stays open.
			assertEquals("Please enter the license key.", ShadowToast.getTextOfLatestToast());
			assertFalse(licence.isFinishing());
			((EditText) licence.findViewById(R.id.txtLicenseKey)).setText("KEY-1");
			licence.findViewById(R.id.btnActivate).performClick();
			// The licence screen finishes only after the server answers; waitFor allows about
			// three seconds for that.
			Harness.waitFor(licence::isFinishing);
			Harness.result(activity, licence);
			assertEquals("License not activated for the USN: " + Harness.USN + ". This licence server activates no device.",
			             shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// After the refusal, the activated count stays at 0.
			assertEquals(0, AppState.activatedDeviceCount);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void checkLicenseInfoListsActivatedSerials()
	{
		Harness.host(true);
		Harness.activate(Harness.USN);
		MainActivity activity = Harness.start().get();
		Harness.menu(activity, R.id.id_CheckLicenseInfoMenu);
		ActivatedDeviceActivity serials = Robolectric.buildActivity(ActivatedDeviceActivity.class,
		                                  shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = (ListView) serials.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		assertEquals(Harness.USN, list.getItemAtPosition(0));
	}

	private static <T extends Activity> T open(MainActivity activity, int menuId, Class<T> type)
	{
		Harness.menu(activity, menuId);
		// Peek, not get, so that Harness.result can consume the same request afterwards.
		return Robolectric.buildActivity(type, shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
	}
}
