// Stand-in for Firebase Realtime Database's DataSnapshot: a child's key and a copy of its values.
package com.google.firebase.database;

public class DataSnapshot {
	private final String key;
	private final Object value;

	DataSnapshot(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(GenericTypeIndicator<T> type) {
		return (T) value;
	}
}
