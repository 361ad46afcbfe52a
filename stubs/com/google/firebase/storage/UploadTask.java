// Stand-in for Firebase Storage's UploadTask: the copy into the stand-in's folder, made when the upload starts.
// Its listeners run on the main thread after the caller returns, through a real play-services task.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadTask {
	private final Task<TaskSnapshot> task;

	UploadTask(File from, File to) {
		TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
		try {
			to.getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			source.setResult(new TaskSnapshot(Uri.fromFile(to)));
		}
		catch (IOException e) {
			source.setException(e);
		}
		task = source.getTask();
	}

	public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
		task.addOnSuccessListener(listener);
		return this;
	}

	public UploadTask addOnFailureListener(OnFailureListener listener) {
		task.addOnFailureListener(listener);
		return this;
	}

	/** The copy is made at once, so the listener hears once, when it is done. */
	public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
		task.addOnSuccessListener(snapshot -> listener.onProgress(snapshot));
		return this;
	}

	public class TaskSnapshot {
		private final Uri downloadUrl;

		TaskSnapshot(Uri downloadUrl) {
			this.downloadUrl = downloadUrl;
		}

		public Uri getDownloadUrl() {
			return downloadUrl;
		}
	}
}
