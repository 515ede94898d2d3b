// Stand-in for androidx.appcompat's AppCompatActivity (not on Maven Central): a platform
// Activity whose support action bar wraps the platform action bar of its theme.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity, where AppCompat's class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity
{
	public ActionBar getSupportActionBar()
	{
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}
}
