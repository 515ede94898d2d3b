/*
 * A single shared instance that posts spoken accessibility announcements onto the main thread, so
 * callers on any thread can use it. The text is spoken through the main activity's window.
 */
package com.brasanex;

import android.os.Handler;
import android.os.Looper;

public class ProgressAnnouncer
{
	private static final ProgressAnnouncer instance = new ProgressAnnouncer();

	public static ProgressAnnouncer getInstance()
	{
		return instance;
	}
	public void announce(final String text)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AppState.mainActivity.getWindow().getDecorView().announceForAccessibility(text);
			}
		});
	}
}
