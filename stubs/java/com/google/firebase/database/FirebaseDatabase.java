// Stand-in for the Firebase Realtime Database entry point: an in-memory store, no network.
// DATA maps each written path ("users/<key>") to the object last set there.
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {

	public static final Map<String, Object> DATA = new ConcurrentHashMap<>();
	private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

	public static FirebaseDatabase getInstance() {
		return INSTANCE;
	}

	public DatabaseReference getReference(String path) {
		return new DatabaseReference(path);
	}
}
