// Stand-in for Firebase Authentication's FirebaseUser: an account held in memory by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
	final String password;
	boolean emailVerified;

	FirebaseUser(String password) {
		this.password = password;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	/** There is no mail service here: the mail counts as sent, and FirebaseAuth.openVerificationLink stands for its link. */
	public Task<Void> sendEmailVerification() {
		return Tasks.forResult(null);
	}
}
