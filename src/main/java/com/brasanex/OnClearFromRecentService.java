/*
 * Started service that waits for the app's task to be removed from recents, then drops an active
 * connection and stops itself.
 */
package com.brasanex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OnClearFromRecentService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The system does not restart this service after killing it.
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// 3 is the value of BluetoothConnection.STATE_CONNECTED.
		if (MainActivity.connectionState == 3)
		{
			AppState.mainActivity.disconnectDevice();
		}
		stopSelf();
	}
}
