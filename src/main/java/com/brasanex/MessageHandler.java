/*
 * Receives the codes that BluetoothConnection posts from its threads and acts on them on the main
 * thread, updating MainActivity's subtitle, fields and dialogs.
 */
package com.brasanex;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

public class MessageHandler extends Handler
{
	public static final int MESSAGE_CONNECTING = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_DEVICE = 3;
	public static final int MESSAGE_FAILED = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_LOST = 6;
	public static final int MESSAGE_TIMEOUT = 7;
	private final MainActivity activity;

	public MessageHandler(MainActivity activity)
	{
		// Bound to the main looper, so the activity's views are only touched on the UI thread.
		super(Looper.getMainLooper());
		this.activity = activity;
	}
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MESSAGE_CONNECTING:
			activity.updateSubtitle("connecting...");
			break;
		case MESSAGE_READ:
			// This is the 1024-byte buffer from LinkThread; only its start holds received data.
			activity.handlePacket((byte[]) msg.obj);
			break;
		case MESSAGE_DEVICE:
			// Only incoming connections post this code; the activity keeps the remote device.
			activity.connectedDevice = (BluetoothDevice) msg.obj;
			break;
		case MESSAGE_FAILED:
			activity.updateSubtitle(activity.getString(R.string.title_not_connected));
			// One-shot: the flag is cleared first so that later failures do not reopen the dialog.
			if (AppState.autoConnectPending)
			{
				AppState.autoConnectPending = false;
				activity.showInfoDialog(2);
			}
			break;
		case MESSAGE_LOST:
			activity.showDisconnectedStatus("Connection to the OR-20 device was lost");
			break;
		case MESSAGE_TIMEOUT:
			Toast.makeText(activity, "The OR-20 device did not accept the connection.", Toast.LENGTH_LONG).show();
			activity.disconnectDevice();
			break;
		case MESSAGE_TOAST:
			Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
