// Stand-in for Firebase Storage's FileDownloadTask: only its snapshot type, which the app's declared download listeners take.
package com.google.firebase.storage;

public class FileDownloadTask {
	public abstract static class TaskSnapshot {
	}
}
