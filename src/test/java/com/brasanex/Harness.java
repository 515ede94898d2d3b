/*
 * Drives the app under Robolectric by playing both the phone and the braille device. host() resets
 * the app's static fields and sets up the shadow Bluetooth adapter, the permissions and one bonded
 * device, so it must run before start() builds MainActivity. connect() goes through the options
 * menu, DeviceListActivity and the activity result, waits for the link, then plays the device's
 * side of the handshake. After that, feed() pushes bytes in through the shadow socket and
 * written() drains what the app sent. waitFor() lets real time pass and runs the main looper,
 * because work started on other threads has to be posted back before a test can check it.
 */
package com.brasanex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host and the braille device for the tests. */
final class Harness
{
	/**
	 * The address of the one bonded device; connect() looks the same device up again by it, and
	 * tests expect list rows of the form "OR-20\n" + ADDRESS.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Nine characters, so it fits the ten slots (indexes 6 to 15) that usnPacket fills.
	 */
	static final String USN = "OR2012345";
	/**
	 * The order matters: host(false) grants only the first four entries, which leaves the two
	 * storage permissions ungranted.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private Harness()
	{
	}
	/** Bluetooth on, the device paired, the permissions granted as a user would (storage too, or not). */
	static BluetoothDevice host(boolean grantAll)
	{
		// a new process: the app's static state as it starts
		AppState.lastConnectedDevice = "";
		AppState.defaultNickName = "";
		AppState.licenseMessage = "";
		AppState.autoConnectPending = false;
		AppState.loggingEnabled = false;
		MainActivity.typingActive = false;
		MainActivity.helpDialog = null;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// With grantAll false, copyOf(PERMISSIONS, 4) keeps BLUETOOTH_CONNECT, BLUETOOTH_SCAN and
		// the two location permissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantAll ? PERMISSIONS : Arrays.copyOf(PERMISSIONS, 4));
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("OR-20");
		// This single bonded device becomes row 0 of DeviceListActivity, which is the row
		// connect() clicks.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}
	/** Menu Connect, the paired device picked, the device's serial sent; accepted when asked. */
	static BluetoothSocket connect(MainActivity activity, boolean accept) throws Exception
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		menu(activity, R.id.id_Connect);
		// Peek, not get, leaves the request pending, because result() consumes it later with
		// getNextStartedActivityForResult.
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
		result(activity, list);
		waitFor(() -> activity.connection.getState() == 3);
		BluetoothSocket socket = socket(device);
		// The serial packet always goes first; the 7-byte packet comes after it only when accept
		// is true. Without it, the link stays unaccepted (see LinkTest's 30-second test).
		feed(socket, usnPacket(USN));
		if (accept)
		{
			feed(socket, 59, 16, 0, 0, 0, 8, 2);
		}
		return socket;
	}
	static int[] usnPacket(String usn)
	{
		// Six header bytes and then ten character slots. For "OR2012345" (9 chars) the slots are
		// indexes 6 to 14 and index 15 stays 0. An 11th character would write to index 16 and
		// throw ArrayIndexOutOfBoundsException.
		int[] packet = {59, 16, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i = 0; i < usn.length(); i++)
		{
			packet[6 + i] = usn.charAt(i);
		}
		return packet;
	}
	/** Activates the USN in the preferences, as the licence server would have. */
	static void activate(String usn)
	{
		// Stores a count of 1 and the serial under key "0", replacing any serial already there.
		// commit() writes synchronously, so an activity started after this call sees the change.
		prefs().putInt("totaldeviceactivated", 1).putString("0", usn).commit();
	}
	static SharedPreferences.Editor prefs()
	{
		// Each call returns a new editor, so every caller has to commit its own changes.
		return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit();
	}
	/** The app started with the device activated and en-us-g1.ctb chosen. */
	static MainActivity startActivated()
	{
		host(true);
		activate(USN);
		// All three commits happen before start(), so the activity finds the table name when it is
		// created; LinkTest expects "English (US) Grade 1" from it.
		prefs().putString("currenttablename", "en-us-g1.ctb").commit();
		return start().get();
	}
	static ActivityController<MainActivity> start()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// the options menu is made on the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return controller;
	}
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	static void waitFor(BooleanSupplier condition)
	{
		// Up to 300 rounds of a 10 ms real sleep plus a looper idle, about three seconds in all.
		// The condition is checked once more after the loop, so a timeout fails the test with
		// "timed out" rather than returning quietly.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
		{
			sleep(10);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// An interrupt becomes an AssertionError, which fails the test instead of being
			// swallowed.
			throw new AssertionError(e);
		}
	}
	/** The options menu that the window made for the activity. */
	static Menu menu(MainActivity activity)
	{
		// Reads the private mMenu field of the sendFileItem menu item by reflection. This needs
		// the options menu to exist already, which is why start() idles for 100 ms.
		return ReflectionHelpers.getField(activity.sendFileItem, "mMenu");
	}
	/** The user picks the item from the options menu. */
	static void menu(MainActivity activity, int id)
	{
		// Delivers the item to the activity the way a tap on the options panel does; idle() then
		// runs whatever that posted.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
	}
	/** Hands a result of a started activity back to the activity that started it. */
	static void result(Activity activity, Activity started)
	{
		// Consumes the oldest pending request, so results have to be handed back in the same order
		// the activities were started.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		idle();
	}
	static BluetoothSocket socket(BluetoothDevice device) throws Exception
	{
		return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}
	/** The device sends a packet; returns once the app has read and handled it. */
	static void feed(BluetoothSocket socket, int... packet) throws Exception
	{
		byte[] bytes = new byte[packet.length];
		for (int i = 0; i < packet.length; i++)
		{
			// The cast keeps the low 8 bits, so values above 127 arrive as negative bytes; for
			// example, 255 becomes -1.
			bytes[i] = (byte) packet[i];
		}
		shadowOf(socket).getInputStreamFeeder().write(bytes);
		InputStream input = socket.getInputStream();
		// First waits until the app has drained the stream. The 50 ms sleep then gives the reading
		// thread time to handle the packet, and idle() runs the UI updates it posted; without
		// them, a check could see the packet read but not yet handled.
		waitFor(() -> available(input) == 0);
		sleep(50);
		idle();
	}
	private static int available(InputStream input)
	{
		try
		{
			return input.available();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
	/** What the app has written to the device since the last call. */
	static byte[] written(BluetoothSocket socket) throws Exception
	{
		// Reading the sink consumes its bytes, which is why tests call written() once to throw
		// away the handshake before checking later writes.
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (sink.available() > 0)
		{
			out.write(sink.read());
		}
		return out.toByteArray();
	}
}
