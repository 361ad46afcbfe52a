// Stand-in for Firebase Authentication, the sign-in service: accounts are kept in memory for the process.
// Tasks are real play-services tasks, so listeners run on the main thread after the caller returns.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
	private static final FirebaseAuth instance = new FirebaseAuth();
	private static final AuthResult result = new AuthResult() {};
	private final Map<String, FirebaseUser> users = new HashMap<>();
	private FirebaseUser currentUser;

	public static FirebaseAuth getInstance() {
		return instance;
	}

	public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		if (users.containsKey(email)) {
			return Tasks.forException(new Exception("The email address " + email + " already belongs to another account."));
		}
		currentUser = new FirebaseUser(password);
		users.put(email, currentUser);
		return Tasks.forResult(result);
	}

	public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		FirebaseUser user = users.get(email);
		if (user == null) {
			return Tasks.forException(new Exception("No account has the email address " + email + "."));
		}
		if (!user.password.equals(password)) {
			return Tasks.forException(new Exception("The password is wrong."));
		}
		currentUser = user;
		return Tasks.forResult(result);
	}

	public Task<Void> sendPasswordResetEmail(String email) {
		if (!users.containsKey(email)) {
			return Tasks.forException(new Exception("No account has the email address " + email + "."));
		}
		return Tasks.forResult(null);
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public void signOut() {
		currentUser = null;
	}

	/** Stands for the link in the verification mail, opened by the account's owner: tests and tries call it, never the app. */
	public void openVerificationLink(String email) {
		users.get(email).emailVerified = true;
	}
}
