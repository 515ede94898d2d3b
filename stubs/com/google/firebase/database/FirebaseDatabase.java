// Stand-in for Firebase Realtime Database (not on Maven Central): an in-memory tree kept
// in this process, one reference for each path.
package com.google.firebase.database;

import java.util.HashMap;

public class FirebaseDatabase
{
	private static final FirebaseDatabase instance = new FirebaseDatabase();
	private final HashMap<String, DatabaseReference> references = new HashMap<>();

	public static FirebaseDatabase getInstance()
	{
		return instance;
	}
	/**
	 * Paths here are unlinked roots; Firebase nests them at slashes.
	 */
	public synchronized DatabaseReference getReference(String path)
	{
		if (!references.containsKey(path))
		{
			references.put(path, new DatabaseReference(null, path));
		}
		return references.get(path);
	}
}
