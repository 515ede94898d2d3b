/*
 * Logs the action of every broadcast it receives at debug level and does nothing else.
 */
package com.brasanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenStateReceiver extends BroadcastReceiver
{
	private static final String mTAG = ScreenStateReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(mTAG, "Screen state: " + intent.getAction());
	}
}
