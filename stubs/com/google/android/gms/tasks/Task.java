// Stand-in for Google Play services' Task (not on Maven Central): a task that is already
// complete, successful or not, and calls each completion listener at once.
package com.google.android.gms.tasks;

public class Task<T>
{
	private final boolean successful;

	public Task(boolean successful)
	{
		this.successful = successful;
	}
	public boolean isSuccessful()
	{
		return successful;
	}
	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener)
	{
		// The listener is called at once on the caller's thread; Play services posts it to the
		// main thread instead.
		listener.onComplete(this);
		return this;
	}
}
