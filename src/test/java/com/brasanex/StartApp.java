/*
 * Starts the app once the way a user would. It prints the action bar title and subtitle, any
 * dialog still showing and the latest toast, then draws the window into target/screen.png. There
 * are no assertions: the test fails only if something throws. Native graphics mode makes the
 * drawing produce real pixels.
 */
package com.brasanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as its host would and shows what it shows: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Harness.host(true);
		MainActivity activity = Harness.start().get();
		System.out.println("Title: " + activity.getActionBar().getTitle());
		System.out.println("Subtitle: " + activity.getActionBar().getSubtitle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing may have been shown at all, and a dialog can exist but already be dismissed, so
		// both cases are checked.
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getLatestToast() != null)
		{
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view; createBitmap throws if that width
		// or height is 0.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// A relative path, resolved against the working directory, so the target folder must
		// already exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
