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
import android.os.Looper;
import android.view.Menu;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the host and the braille device for the tests. */
final class Harness
{
	static final String ADDRESS = "00:11:22:33:44:55";
	static final String USN = "OR2012345";
	static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private Harness()
	{
	}
	/** Bluetooth on, the device paired, the permissions granted as a user would. */
	static BluetoothDevice host(boolean grantAll)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantAll ? PERMISSIONS
		        : new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("OR-20");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}
	/** Activates the USN in the preferences, as the licence server would have. */
	static void activate(String usn)
	{
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
		.putInt("totaldeviceactivated", 1).putString("0", usn).commit();
	}
	static ActivityController<MainActivity> start()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	static void waitFor(BooleanSupplier condition)
	{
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
			throw new AssertionError(e);
		}
	}
	static void menu(Activity activity, int id)
	{
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onOptionsItemSelected(menu.findItem(id));
		idle();
	}
	/** Hands a result of a started activity back to the activity that started it. */
	static void result(Activity activity, Activity started)
	{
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
			bytes[i] = (byte) packet[i];
		}
		shadowOf(socket).getInputStreamFeeder().write(bytes);
		InputStream input = socket.getInputStream();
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
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (sink.available() > 0)
		{
			out.write(sink.read());
		}
		return out.toByteArray();
	}
}
