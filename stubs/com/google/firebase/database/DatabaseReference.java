// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the stand-in's in-memory tree.
// As with the real service, each listener delivery runs on the main thread after the caller returns.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class DatabaseReference {
	private final FirebaseDatabase database;
	private final String path;

	DatabaseReference(FirebaseDatabase database, String path) {
		this.database = database;
		this.path = path;
	}

	public DatabaseReference child(String key) {
		return new DatabaseReference(database, path + "/" + key);
	}

	/** Merges values into this node, making it if missing, and tells the parent's listeners that the child was added or changed. */
	public Task<Void> updateChildren(Map<String, Object> values) {
		int slash = path.lastIndexOf('/');
		String parentPath = slash < 0 ? "" : path.substring(0, slash);
		boolean added = database.node(path, false) == null;
		HashMap<String, Object> node = database.node(path, true);
		node.putAll(values);
		DataSnapshot snapshot = new DataSnapshot(path.substring(slash + 1), node);
		for (ChildEventListener listener : database.listenersOf(parentPath)) {
			deliver(parentPath, listener, () -> {
				if (added) {
					listener.onChildAdded(snapshot, null);
				}
				else {
					listener.onChildChanged(snapshot, null);
				}
			});
		}
		return Tasks.forResult(null);
	}

	/** The listener first hears of each existing child, in key order, then of each child added or changed. */
	public ChildEventListener addChildEventListener(ChildEventListener listener) {
		database.listenersOf(path).add(listener);
		HashMap<String, Object> node = database.node(path, false);
		for (String key : node == null ? new TreeSet<String>() : new TreeSet<>(node.keySet())) {
			DataSnapshot snapshot = new DataSnapshot(key, node.get(key));
			deliver(path, listener, () -> listener.onChildAdded(snapshot, null));
		}
		return listener;
	}

	public void removeEventListener(ChildEventListener listener) {
		database.listenersOf(path).remove(listener);
	}

	/** Posts a delivery to the main thread; a listener removed before it runs hears nothing. */
	private void deliver(String listenedPath, ChildEventListener listener, Runnable delivery) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (database.listenersOf(listenedPath).contains(listener)) {
				delivery.run();
			}
		});
	}
}
