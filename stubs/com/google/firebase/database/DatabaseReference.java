// Stand-in for Firebase Realtime Database's DatabaseReference (not on Maven Central): a node
// of the in-memory tree. A pushed child's value lands in its parent's map of children, and
// the parent's listeners are called with that map.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseReference
{
	private final DatabaseReference parent;
	private final String key;
	private final HashMap<String, Object> children = new HashMap<>();
	private final List<ValueEventListener> listeners = new ArrayList<>();

	DatabaseReference(DatabaseReference parent, String key)
	{
		this.parent = parent;
		this.key = key;
	}
	public DatabaseReference push()
	{
		return new DatabaseReference(this, key + "-" + System.nanoTime());
	}
	public void setValue(Object value)
	{
		// A root reference drops its value here, whereas Firebase stores it at that path.
		if (parent != null)
		{
			parent.children.put(key, value);
			parent.changed();
		}
	}
	public void addValueEventListener(ValueEventListener listener)
	{
		listeners.add(listener);
		listener.onDataChange(new DataSnapshot(new HashMap<>(children)));
	}
	private void changed()
	{
		for (ValueEventListener listener : listeners)
		{
			listener.onDataChange(new DataSnapshot(new HashMap<>(children)));
		}
	}
}
