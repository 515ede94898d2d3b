/*
 * Robolectric tests of the file protocol over a connected socket. They cover sending a picked file
 * in checksummed packets with resend, the refusals from the app and the device, receiving a file
 * with checksum checks, naming received files safely, and a cancel from the device. The tests feed
 * bytes in as the device would and compare the app's writes with the expected frames.
 */
package com.brasanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest
{
	private final File storage = Environment.getExternalStorageDirectory();

	@Test
	public void sendFileInPacketsWithResend() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		BluetoothSocket socket = Harness.connect(activity, true);
		// 250 bytes make two full 100-byte packets and a 50-byte tail.
		byte[] data = text(250);
		Files.write(new File(storage, "notes.txt").toPath(), data);
		Harness.written(socket);
		pick(activity, "notes.txt");
		answer(DialogInterface.BUTTON_POSITIVE);
		byte[] name = "notes.txt".getBytes(StandardCharsets.UTF_16LE);
		// The offer is 59, 4, then 18 (the UTF-16LE length of "notes.txt", 9 characters times 2),
		// then the size high byte first (0, 0, 0, 250), then the name.
		assertArrayEquals(concat(new byte[] {59, 4, 18, 0, 0, 0, (byte) 250}, name), Harness.written(socket));
		// After the device's 59, 65, 6, 8 the first packet goes out. 59, 65, 9, 1 brings the same
		// packet again, and 59, 65, 9, 0 moves on to the next.
		Harness.feed(socket, 59, 65, 6, 8);
		byte[] first = Harness.written(socket);
		assertPacket(first, Arrays.copyOfRange(data, 0, 100));
		Harness.feed(socket, 59, 65, 9, 1);
		assertArrayEquals(first, Harness.written(socket));
		Harness.feed(socket, 59, 65, 9, 0);
		assertPacket(Harness.written(socket), Arrays.copyOfRange(data, 100, 200));
		Harness.feed(socket, 59, 65, 9, 0);
		// The last packet still carries 100 data bytes, because the 50-byte tail is padded with
		// zeros.
		assertPacket(Harness.written(socket), Arrays.copyOf(Arrays.copyOfRange(data, 200, 250), 100));
		assertEquals("File sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendFileRefusalsAreReported() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		// Nothing is connected yet, so the menu only shows a toast.
		Harness.menu(activity, R.id.id_sendfile);
		assertEquals("The OR-20 device is not connected. Please connect the OR-20 device first.", ShadowToast.getTextOfLatestToast());
		BluetoothSocket socket = Harness.connect(activity, true);
		Files.write(new File(storage, "empty.txt").toPath(), new byte[0]);
		// An empty file and a png are each refused with a toast.
		pick(activity, "empty.txt");
		assertEquals("Cannot send an empty file. Please select the proper file.", ShadowToast.getTextOfLatestToast());
		Files.write(new File(storage, "image.png").toPath(), text(10));
		pick(activity, "image.png");
		assertEquals("Only TEXT, BRF, BRA and BRL file types are supported.", ShadowToast.getTextOfLatestToast());
		Files.write(new File(storage, "notes.txt").toPath(), text(10));
		pick(activity, "notes.txt");
		answer(DialogInterface.BUTTON_POSITIVE);
		// The device's answer 6, 7 brings up the UserDeny dialog, and 6, 1 brings up the
		// missing-SD-card toast.
		Harness.feed(socket, 59, 65, 6, 7);
		assertEquals(activity.getString(R.string.UserDeny), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		pick(activity, "notes.txt");
		answer(DialogInterface.BUTTON_POSITIVE);
		Harness.feed(socket, 59, 65, 6, 1);
		assertEquals("No SD card into OR-20 device.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receiveFileChecksPacketsAndWritesIt() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		BluetoothSocket socket = Harness.connect(activity, true);
		byte[] data = text(250);
		Harness.written(socket);
		offer(socket, "data.txt", 250);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Accepting the offer writes 59, 6, 8; declining it writes 59, 6, 7, as the naming test
		// shows.
		assertArrayEquals(new byte[] {59, 6, 8}, Harness.written(socket));
		int[] packet = dataPacket(Arrays.copyOfRange(data, 0, 200));
		// Bumping the checksum, which sits at index 202 for 200 data bytes, makes the app answer
		// 59, 64, 1. The intact packet that follows gets 59, 64, 0.
		packet[202]++;
		Harness.feed(socket, packet);
		assertArrayEquals(new byte[] {59, 64, 1}, Harness.written(socket));
		Harness.feed(socket, dataPacket(Arrays.copyOfRange(data, 0, 200)));
		assertArrayEquals(new byte[] {59, 64, 0}, Harness.written(socket));
		// The 250 bytes arrive as 200 and then 50, after which the file is written whole.
		Harness.feed(socket, dataPacket(Arrays.copyOfRange(data, 200, 250)));
		assertArrayEquals(new byte[] {59, 64, 0}, Harness.written(socket));
		assertEquals("File received", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(data, Files.readAllBytes(new File(storage, "data.txt").toPath()));
	}

	@Test
	public void receivedNamesStayFreeAndInsideStorage() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		BluetoothSocket socket = Harness.connect(activity, true);
		Files.write(new File(storage, "data.txt").toPath(), text(3));
		// An existing data.txt is left as it is, and the new file goes to data_1.txt.
		offer(socket, "data.txt", 10);
		answer(DialogInterface.BUTTON_POSITIVE);
		Harness.feed(socket, dataPacket(text(10)));
		assertArrayEquals(text(10), Files.readAllBytes(new File(storage, "data_1.txt").toPath()));
		assertArrayEquals(text(3), Files.readAllBytes(new File(storage, "data.txt").toPath()));
		// A name that climbs out with "../" must not create a file in the parent of storage.
		offer(socket, "../x.txt", 10);
		answer(DialogInterface.BUTTON_POSITIVE);
		Harness.feed(socket, dataPacket(text(10)));
		assertFalse(new File(storage.getParentFile(), "x.txt").exists());
		// Called before the offer so that the later check sees only the reply to that offer.
		Harness.written(socket);
		offer(socket, "no.txt", 10);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new byte[] {59, 6, 7}, Harness.written(socket));
	}

	@Test
	public void deviceCancelResetsReceive() throws Exception
	{
		MainActivity activity = Harness.startActivated();
		BluetoothSocket socket = Harness.connect(activity, true);
		offer(socket, "big.txt", 400);
		answer(DialogInterface.BUTTON_POSITIVE);
		Harness.feed(socket, dataPacket(text(200)));
		// The device's 59, 65, 17, 1 in mid-transfer ends receiving, drops the 200 buffered bytes
		// and writes nothing.
		Harness.feed(socket, 59, 65, 17, 1);
		assertEquals("User cancelled file transfer", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.fileReceiving);
		assertNull(MainActivity.receivedData);
		assertFalse(new File(storage, "big.txt").exists());
	}

	/**
	 * Opens the send-file menu and checks that a document picker started. It then returns a picked
	 * file under primary storage and lets queued work run.
	 */
	private static void pick(MainActivity activity, String name)
	{
		Harness.menu(activity, R.id.id_sendfile);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + name);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
		Harness.idle();
	}
	private static void answer(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Harness.idle();
	}
	/**
	 * Builds the device's offer: 59, 65, 4, the name length in bytes, the size split high byte
	 * first, then the UTF-16LE name. For example, "data.txt" with size 250 gives 59, 65, 4, 16, 0,
	 * 0, 0, 250 followed by the name.
	 */
	private static void offer(BluetoothSocket socket, String name, int size) throws Exception
	{
		byte[] bytes = name.getBytes(StandardCharsets.UTF_16LE);
		int[] packet = new int[8 + bytes.length];
		int[] head = {59, 65, 4, bytes.length, size >> 24, size >> 16, size >> 8, size};
		System.arraycopy(head, 0, packet, 0, 8);
		for (int i = 0; i < bytes.length; i++)
		{
			packet[8 + i] = bytes[i];
		}
		Harness.feed(socket, packet);
	}
	/** {59, 64, data, checksum}: the checksum makes the bytes after the first sum to zero. */
	private static int[] dataPacket(byte[] data)
	{
		// For data {1, 2}, the sum is 64 + 1 + 2 = 67 and the last value is -67, so 64 + 1 + 2 -
		// 67 = 0.
		int[] packet = new int[data.length + 3];
		packet[0] = 59;
		packet[1] = 64;
		// The sum starts at 64 because the second byte counts towards the checksum while the
		// leading 59 does not.
		int sum = 64;
		for (int i = 0; i < data.length; i++)
		{
			packet[2 + i] = data[i];
			sum += data[i];
		}
		packet[data.length + 2] = -sum;
		return packet;
	}
	/**
	 * A sent packet is 104 bytes: 59, 9, 100 data bytes, a checksum at index 102 that makes bytes
	 * 1 to 102 sum to 0 modulo 256, and a carriage return.
	 */
	private static void assertPacket(byte[] packet, byte[] data)
	{
		assertEquals(104, packet.length);
		assertArrayEquals(concat(new byte[] {59, 9}, data), Arrays.copyOf(packet, 102));
		int sum = 0;
		for (int i = 1; i < 103; i++)
		{
			sum += packet[i];
		}
		assertEquals(0, sum & 0xff);
		assertEquals('\r', packet[103]);
	}
	/**
	 * Repeats a to z, so text(28) ends with "ab", which makes contents easy to compare after a
	 * round trip.
	 */
	private static byte[] text(int length)
	{
		byte[] text = new byte[length];
		for (int i = 0; i < length; i++)
		{
			text[i] = (byte) ('a' + i % 26);
		}
		return text;
	}
	private static byte[] concat(byte[] first, byte[] second)
	{
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}
}
