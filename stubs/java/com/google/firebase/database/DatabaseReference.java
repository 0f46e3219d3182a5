// Stand-in for the Firebase Realtime Database reference: a path into FirebaseDatabase.DATA.
package com.google.firebase.database;

public class DatabaseReference {

	private final String path;

	DatabaseReference(String path) {
		this.path = path;
	}

	public DatabaseReference child(String name) {
		return new DatabaseReference(path + "/" + name);
	}

	/** Replaces the whole node: values stored below this path are dropped; null only deletes. */
	public void setValue(Object value) {
		for (String key : FirebaseDatabase.DATA.keySet()) {
			if (key.startsWith(path + "/")) FirebaseDatabase.DATA.remove(key);
		}
		if (value == null) FirebaseDatabase.DATA.remove(path);
		else FirebaseDatabase.DATA.put(path, value);
	}
}
