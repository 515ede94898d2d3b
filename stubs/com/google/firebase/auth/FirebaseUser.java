// Stand-in for Firebase Authentication's FirebaseUser (not on Maven Central).
package com.google.firebase.auth;

public class FirebaseUser
{
	private final String email;

	FirebaseUser(String email)
	{
		this.email = email;
	}
	public String getEmail()
	{
		return email;
	}
}
