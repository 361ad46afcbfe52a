// Stand-in for Firebase Realtime Database's DatabaseError, which onCancelled takes; the in-memory tree never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
}
