// Stand-in for Firebase Storage's OnProgressListener: hears how far a transfer has come.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
	void onProgress(T snapshot);
}
