/*
 * Keeps at most one RFCOMM serial link, either dialed out by connect or accepted by the listening
 * thread that start creates. The public methods and both threads change acceptThread, linkThread
 * and state only while holding this object's monitor. Each thread checks that it is still the
 * current one before acting, so a late result from a replaced thread is dropped. Link events reach
 * the UI as MessageHandler codes, and when a link fails or is lost, ended calls start so the
 * object listens again.
 */
package com.brasanex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection
{
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	/**
	 * The same UUID is used to listen and to dial out, so both directions meet the same service
	 * record.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String mTAG = BluetoothConnection.class.getSimpleName();
	private final Handler handler;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private AcceptThread acceptThread;
	private LinkThread linkThread;
	private int state = STATE_NONE;

	public BluetoothConnection(Handler handler)
	{
		this.handler = handler;
	}
	public synchronized int getState()
	{
		return state;
	}
	/**
	 * Drops any current link first. The state ends as STATE_LISTEN only when a listening thread
	 * exists, and falls back to STATE_NONE when the listen call failed.
	 */
	public synchronized void start()
	{
		closeLink();
		if (acceptThread == null)
		{
			try
			{
				acceptThread = new AcceptThread(adapter.listenUsingRfcommWithServiceRecord(mTAG, SERIAL_PORT_UUID));
				acceptThread.start();
			}
			catch (IOException e)
			{
				Log.e(mTAG, "listen failed", e);
			}
		}
		state = acceptThread == null ? STATE_NONE : STATE_LISTEN;
	}
	/**
	 * If the socket cannot be created, this reports MESSAGE_FAILED and goes back to listening. The
	 * connect itself runs on LinkThread.
	 */
	public synchronized void connect(BluetoothDevice device)
	{
		closeLink();
		try
		{
			linkThread = new LinkThread(device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID), false);
		}
		catch (IOException e)
		{
			Log.e(mTAG, "socket failed", e);
			handler.obtainMessage(MessageHandler.MESSAGE_FAILED).sendToTarget();
			start();
			return;
		}
		// The state is set before the thread starts, so an AcceptThread that accepts a socket in
		// the meantime sees STATE_CONNECTING and closes that socket.
		state = STATE_CONNECTING;
		handler.obtainMessage(MessageHandler.MESSAGE_CONNECTING).sendToTarget();
		linkThread.start();
	}
	public synchronized void disconnect()
	{
		closeLink();
		state = STATE_NONE;
	}
	/**
	 * Unlike disconnect, this also closes the listening socket, so nothing is left running.
	 */
	public synchronized void release()
	{
		disconnect();
		if (acceptThread != null)
		{
			acceptThread.cancel();
			acceptThread = null;
		}
	}
	/**
	 * The link reference is taken under the lock but written to outside it, so a slow socket write
	 * never holds the monitor. Data is dropped silently unless the state is STATE_CONNECTED.
	 */
	public void write(byte[] data)
	{
		LinkThread link;
		synchronized (this)
		{
			if (state != STATE_CONNECTED)
			{
				return;
			}
			link = linkThread;
		}
		link.write(data);
	}
	public void writeByte(byte data)
	{
		write(new byte[] {data});
	}
	public void handleConnectTimeout()
	{
		handler.obtainMessage(MessageHandler.MESSAGE_TIMEOUT).sendToTarget();
	}
	public void handleTypingTimeout()
	{
		write(new byte[] {59, 32, 0});
	}
	/**
	 * Not synchronized itself; every caller already holds this object's monitor.
	 */
	private void closeLink()
	{
		if (linkThread != null)
		{
			linkThread.cancel();
			linkThread = null;
		}
	}
	/**
	 * Returns without acting for a thread that has been replaced. An established link also ends
	 * listening, so only one link exists at a time.
	 */
	private synchronized void connected(LinkThread link)
	{
		if (link != linkThread)
		{
			return;
		}
		if (acceptThread != null)
		{
			acceptThread.cancel();
			acceptThread = null;
		}
		state = STATE_CONNECTED;
		MainActivity.connectionPending = true;
		MainActivity.scheduleConnectCheck(this);
	}
	/**
	 * Only the current link may report its end, and after posting the code it restarts listening.
	 */
	private synchronized void ended(LinkThread link, int what)
	{
		if (link != linkThread)
		{
			return;
		}
		linkThread = null;
		handler.obtainMessage(what).sendToTarget();
		start();
	}

	private class AcceptThread extends Thread
	{
		private final BluetoothServerSocket serverSocket;

		AcceptThread(BluetoothServerSocket serverSocket)
		{
			this.serverSocket = serverSocket;
		}
		public void run()
		{
			BluetoothSocket socket;
			try
			{
				socket = serverSocket.accept();
			}
			catch (IOException e)
			{
				return;
			}
			synchronized (BluetoothConnection.this)
			{
				// Refuses the socket when this listener has been replaced or an outgoing link is
				// in progress or already up.
				if (acceptThread != this || state == STATE_CONNECTING || state == STATE_CONNECTED)
				{
					close(socket);
					return;
				}
				closeLink();
				linkThread = new LinkThread(socket, true);
				state = STATE_CONNECTING;
				handler.obtainMessage(MessageHandler.MESSAGE_DEVICE, socket.getRemoteDevice()).sendToTarget();
				linkThread.start();
			}
		}
		/**
		 * Closing the server socket makes the blocked accept throw, so run returns.
		 */
		void cancel()
		{
			try
			{
				serverSocket.close();
			}
			catch (IOException e)
			{
				Log.e(mTAG, "close failed", e);
			}
			interrupt();
		}
	}

	private class LinkThread extends Thread
	{
		private final BluetoothSocket socket;
		private final boolean accepted;
		/**
		 * Set by cancel on another thread, so that run can tell a deliberate close from a lost
		 * link.
		 */
		private volatile boolean closed;

		LinkThread(BluetoothSocket socket, boolean accepted)
		{
			this.socket = socket;
			this.accepted = accepted;
		}
		public void run()
		{
			InputStream input;
			try
			{
				// An accepted socket is already connected. Discovery is cancelled first because it
				// slows an RFCOMM connect.
				if (!accepted)
				{
					adapter.cancelDiscovery();
					socket.connect();
				}
				input = socket.getInputStream();
			}
			catch (IOException e)
			{
				Log.e(mTAG, "connect failed", e);
				close(socket);
				ended(this, MessageHandler.MESSAGE_FAILED);
				return;
			}
			connected(this);
			try
			{
				while (true)
				{
					// A file packet is 204 bytes: each read is handed on in a buffer of its own
					byte[] buffer = new byte[1024];
					// Only the end-of-stream check uses the count returned by read; the handler
					// always receives the full 1024-byte array.
					if (input.read(buffer) < 0)
					{
						throw new IOException("end of stream");
					}
					// After cancel the thread leaves without posting anything, since closeLink has
					// already dropped this link.
					if (closed)
					{
						return;
					}
					handler.obtainMessage(MessageHandler.MESSAGE_READ, buffer).sendToTarget();
				}
			}
			catch (IOException e)
			{
				// An exception after cancel comes from the socket being closed, so it is not
				// reported.
				if (!closed)
				{
					close(socket);
					ended(this, MessageHandler.MESSAGE_LOST);
				}
			}
		}
		/**
		 * Failures are only logged; the caller is never told that a write was lost.
		 */
		void write(byte[] data)
		{
			try
			{
				OutputStream output = socket.getOutputStream();
				output.write(data);
				output.flush();
			}
			catch (IOException e)
			{
				Log.e(mTAG, "write failed", e);
			}
		}
		void cancel()
		{
			closed = true;
			close(socket);
		}
	}

	private static void close(BluetoothSocket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			Log.e(mTAG, "close failed", e);
		}
	}
}
