// Stand-in for Firebase Realtime Database: one in-memory tree for the process, shared by every reference.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FirebaseDatabase {
	private static final FirebaseDatabase instance = new FirebaseDatabase();
	private final HashMap<String, Object> root = new HashMap<>();
	private final Map<String, Set<ChildEventListener>> listeners = new HashMap<>();

	public static FirebaseDatabase getInstance() {
		return instance;
	}

	public DatabaseReference getReference(String path) {
		return new DatabaseReference(this, path);
	}

	/** The node at path, made with its parents when create is set; null when it is missing and not to be made. */
	@SuppressWarnings("unchecked")
	HashMap<String, Object> node(String path, boolean create) {
		HashMap<String, Object> node = root;
		for (String key : path.split("/")) {
			if (node == null || key.isEmpty()) {
				continue;
			}
			if (create && !(node.get(key) instanceof HashMap)) {
				node.put(key, new HashMap<String, Object>());
			}
			Object child = node.get(key);
			node = child instanceof HashMap ? (HashMap<String, Object>) child : null;
		}
		return node;
	}

	Set<ChildEventListener> listenersOf(String path) {
		return listeners.computeIfAbsent(path, key -> new LinkedHashSet<>());
	}
}
