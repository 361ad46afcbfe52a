// Stand-in for Firebase Realtime Database's DataSnapshot: a child's key and a copy of its values.
package com.google.firebase.database;

import java.util.HashMap;

public class DataSnapshot {
	private final String key;
	private final Object value;

	/** Copies a map value, so that later writes to the tree leave this snapshot as it was. */
	@SuppressWarnings("unchecked")
	DataSnapshot(String key, Object value) {
		this.key = key;
		this.value = value instanceof HashMap ? new HashMap<>((HashMap<String, Object>) value) : value;
	}

	public String getKey() {
		return key;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(GenericTypeIndicator<T> type) {
		return (T) value;
	}
}
