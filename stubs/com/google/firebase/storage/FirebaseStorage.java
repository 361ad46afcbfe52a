// Stand-in for Firebase Storage: stored files are kept in a folder on this machine, under java.io.tmpdir.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
	private static final FirebaseStorage instance = new FirebaseStorage();
	private final File folder = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

	public static FirebaseStorage getInstance() {
		return instance;
	}

	public StorageReference getReference(String path) {
		return new StorageReference(new File(folder, path));
	}
}
