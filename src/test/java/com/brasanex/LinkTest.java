/*
 * End-to-end tests of the Bluetooth link to the device. Each test starts from Harness.host() or
 * startActivated(), so the app's static fields such as helpDialog and languageTextView begin
 * cleared. A test usually connects through the menu and then checks the bytes written to the
 * socket, the action bar subtitle, toasts, dialogs and the connection's state number. States 0 and
 * 3, and 1 after a lost link, are the only states the tests compare against.
 */
package com.brasanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkTest
{
	/**
	 * The toast shown when the user sends a message before any device is connected.
	 */
	private static final String NOT_CONNECTED = "The OR-20 device is not connected. Please connect the OR-20 device first.";

	@Test
	public void connectSendsNicknameAndShowsConnected() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		BluetoothSocket socket = Harness.connect(activity, false);
		// With no nickname set, the first write is just these five bytes; SettingsTest shows the
		// same header followed by the nickname.
		assertArrayEquals(new byte[] {59, 16, 1, 0, 0}, Harness.written(socket));
		// The accepting packet is fed only after the written bytes are checked, so that check sees
		// nothing but the handshake.
		Harness.feed(socket, 59, 16, 0, 0, 0, 8, 2);
		assertEquals("connected", activity.getActionBar().getSubtitle());
		assertEquals("Device Connected.", ShadowToast.getTextOfLatestToast());
		assertEquals("English (US) Grade 1", MainActivity.languageTextView.getText().toString());
	}

	@Test
	public void deviceListScansAndIgnoresItsNoticeLines()
	{
		Harness.host(true);
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView list = (ListView) devices.findViewById(R.id.list);
		assertEquals("OR-20\n" + Harness.ADDRESS, list.getItemAtPosition(0));
		devices.findViewById(R.id.btnScan).performClick();
		// The scan is ended by hand with ACTION_DISCOVERY_FINISHED. With nothing found, the list
		// gets a notice at row 1, and clicking that row must not close the activity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Harness.idle();
		assertEquals("No devices found", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(1);
		assertFalse(devices.isFinishing());
	}

	@Test
	public void unlicensedOrRejectedHandshakeIsRefused() throws Exception
	{
		Harness.host(true);
		// The activated serial differs from the USN the device sends, so the check fails: the
		// dialog appears and the state drops to 0.
		Harness.activate("OR2099999");
		MainActivity activity = Harness.start().get();
		Harness.connect(activity, false);
		assertEquals("License not activated for the USN: " + Harness.USN,
		             shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, activity.connection.getState());
		assertEquals("not connected", activity.getActionBar().getSubtitle());
		// Calls handlePacket directly with a packet that differs from the accepting one only in
		// bytes 5 and 6, which yields the UserDeny message.
		activity.handlePacket(new byte[] {59, 16, 0, 0, 0, 7, 0});
		assertEquals(activity.getString(R.string.UserDeny), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void autoConnectShowsWelcomeWhenAccepted() throws Exception
	{
		BluetoothDevice device = Harness.host(true);
		Harness.activate(Harness.USN);
		// The stored device uses the same "name\naddress" form as a list row, so the app connects
		// on its own at start and no menu step is needed.
		Harness.prefs().putString("lastconnecteddevice", "OR-20\n" + Harness.ADDRESS).commit();
		MainActivity activity = Harness.start().get();
		Harness.waitFor(() -> activity.connection.getState() == 3);
		BluetoothSocket socket = Harness.socket(device);
		Harness.feed(socket, Harness.usnPacket(Harness.USN));
		Harness.feed(socket, 59, 16, 0, 0, 0, 8, 2);
		assertEquals("Welcome", text(MainActivity.helpDialog.findViewById(R.id.txtDiaTitle)));
	}

	@Test
	public void autoConnectFailureShowsInformation() throws Exception
	{
		BluetoothDevice device = Harness.host(true);
		Harness.activate(Harness.USN);
		Harness.prefs().putString("lastconnecteddevice", "OR-20\n" + Harness.ADDRESS).commit();
		// the device refuses the link at once, before the window has made the options menu
		Harness.socket(device).close();
		MainActivity activity = Harness.start().get();
		// Polls for a non-null helpDialog. host() set it to null, so a dialog left over from an
		// earlier test cannot satisfy the wait.
		Harness.waitFor(() -> MainActivity.helpDialog != null);
		assertEquals("Information", text(MainActivity.helpDialog.findViewById(R.id.txtDiaTitle)));
		assertEquals("not connected", activity.getActionBar().getSubtitle());
	}

	@Test
	public void messagesAreTranslatedBothWays() throws Exception
	{
		// a fresh install: no table picked yet
		Harness.host(true);
		Harness.activate(Harness.USN);
		MainActivity activity = Harness.start().get();
		activity.messageInput.setText("hello");
		activity.sendButton.performClick();
		assertEquals(NOT_CONNECTED, ShadowToast.getTextOfLatestToast());
		BluetoothSocket socket = Harness.connect(activity, true);
		// Throws away the handshake bytes so the next written() returns only what the send
		// produced.
		Harness.written(socket);
		activity.messageInput.setText("hi");
		activity.sendButton.performClick();
		byte[] packet = {59, 48, 1, 0, 0, 2, 0, 0x13, 0x0a, 0};
		// The packet is searched for with contains because other writes, such as the typing-state
		// packets that setText triggers, surround it. ISO-8859-1 maps each byte to exactly one
		// char, so the byte search works even for negative bytes.
		assertTrue(new String(Harness.written(socket), "ISO-8859-1").contains(new String(packet, "ISO-8859-1")));
		Harness.feed(socket, 59, 48, 0, 0, 0, 3, 0, 0x05, 0x11, 0x3d);
		assertEquals("hi", activity.chatMessages.get(0).getMessage());
		// Each incoming data byte becomes a braille cell at U+2800 plus its value: 0x05 gives
		// U+2805, 0x11 gives U+2811, 0x3d gives U+283D. They appear after the line "key".
		assertEquals("key\n\u2805\u2811\u283d", activity.chatMessages.get(1).getMessage());
		// Only the text line is spoken, not the braille cells.
		assertEquals("key", shadowOf(activity.textToSpeech).getLastSpokenText());
		// Storage was granted by host(true), so the chat history can be written under external
		// storage.
		File history = new File(Environment.getExternalStorageDirectory(), "Orbit Communicator/ChatHistory_OR-20.txt");
		String saved = new String(Files.readAllBytes(history.toPath()));
		assertTrue(saved.contains("\nhi") && saved.contains("\nkey"));
	}

	@Test
	public void typingStatesGoBothWays() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		BluetoothSocket socket = Harness.connect(activity, true);
		Harness.written(socket);
		activity.messageInput.setText("h");
		assertArrayEquals(new byte[] {59, 32, 1}, Harness.written(socket));
		activity.messageInput.setText("");
		assertArrayEquals(new byte[] {59, 32, 0}, Harness.written(socket));
		activity.messageInput.setText("draft");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// With text left in the field and 11 seconds of looper time passing, the app writes the
		// typing-on packet and then the typing-off packet. idleFor moves the looper clock forward,
		// so the test does not actually wait.
		assertArrayEquals(new byte[] {59, 32, 1, 59, 32, 0}, Harness.written(socket));
		Harness.feed(socket, 59, 32, 0, 0, 0, 1);
		// While the device reports typing, the input is disabled and emptied. The following
		// packet, whose byte 5 is 0, brings the input back along with its draft.
		assertFalse(activity.messageInput.isEnabled());
		assertEquals("", activity.messageInput.getText().toString());
		Harness.feed(socket, 59, 32, 0, 0, 0, 0);
		assertTrue(activity.messageInput.isEnabled());
		assertEquals("draft", activity.messageInput.getText().toString());
	}

	@Test
	public void menuDisconnectResetsScreen() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		BluetoothSocket socket = Harness.connect(activity, true);
		Harness.feed(socket, 59, 48, 0, 0, 0, 1, 0, 0x01);
		assertEquals(1, activity.chatMessages.size());
		Harness.menu(activity, R.id.id_Disconnect);
		assertEquals("not connected", activity.getActionBar().getSubtitle());
		// Disconnecting from the menu clears the chat list as well as the subtitle.
		assertTrue(activity.chatMessages.isEmpty());
		assertEquals(0, activity.connection.getState());
	}

	@Test
	public void lostLinkShowsStatus() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		BluetoothSocket socket = Harness.connect(activity, true);
		// Closing the feeder ends the app's input stream. The state then goes to 1, not to 0 as it
		// does after a menu disconnect.
		shadowOf(socket).getInputStreamFeeder().close();
		Harness.waitFor(() -> "Connection to the OR-20 device was lost".equals(activity.getActionBar().getSubtitle()));
		assertEquals(1, activity.connection.getState());
	}

	@Test
	public void unacceptedConnectionIsDroppedAfter30Seconds() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		Harness.connect(activity, false);
		// Looper time only: the unaccepted link is still in state 3 after 29 seconds and is gone
		// by 31 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(3, activity.connection.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("not connected", activity.getActionBar().getSubtitle());
		assertEquals(0, activity.connection.getState());
	}

	@Test
	public void bluetoothOffDisconnects() throws Exception
	{
		Harness.host(true);
		Harness.activate(Harness.USN);
		ActivityController<MainActivity> controller = Harness.start();
		// the app goes to the background and comes back, twice
		controller.pause().stop().restart().start().resume().pause().stop().restart().start().resume();
		MainActivity activity = controller.get();
		Harness.connect(activity, true);
		int shown = ShadowToast.shownToastCount();
		Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
		RuntimeEnvironment.getApplication().sendBroadcast(off);
		Harness.idle();
		assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals("not connected", activity.getActionBar().getSubtitle());
	}

	private static String text(Object view)
	{
		return ((TextView) view).getText().toString();
	}
}
