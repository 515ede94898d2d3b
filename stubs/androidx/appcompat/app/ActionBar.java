// Stand-in for androidx.appcompat's ActionBar (not on Maven Central): the members the app
// calls, handed to the platform action bar.
package androidx.appcompat.app;

/**
 * Concrete here; the androidx ActionBar is abstract.
 */
public class ActionBar
{
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar)
	{
		this.bar = bar;
	}
	public void setTitle(CharSequence title)
	{
		bar.setTitle(title);
	}
	public void setSubtitle(CharSequence subtitle)
	{
		bar.setSubtitle(subtitle);
	}
	public void setSubtitle(int resId)
	{
		bar.setSubtitle(resId);
	}
}
