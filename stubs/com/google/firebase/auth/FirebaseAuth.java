// Stand-in for Firebase Authentication (not on Maven Central). Sign-in is a service that is
// not rebuilt here: nobody is signed in and every sign-in fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth
{
	private static final FirebaseAuth instance = new FirebaseAuth();

	public static FirebaseAuth getInstance()
	{
		return instance;
	}
	public FirebaseUser getCurrentUser()
	{
		return null;
	}
	public Task<AuthResult> signInWithEmailAndPassword(String email, String password)
	{
		return new Task<AuthResult>(false);
	}
}
