package com.brasanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Test
	public void startShowsMainScreenAndLicenceWarning()
	{
		Harness.host(true);
		MainActivity activity = Harness.start().get();
		assertEquals("Orbit Communicator", activity.getActionBar().getTitle());
		assertEquals("not connected", activity.getActionBar().getSubtitle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The license is not activated.", shadowOf(dialog).getMessage());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Orbit_Communicator.cfg").length() > 0);
	}
}
