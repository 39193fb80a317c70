package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's client (com.google.firebase:firebase-auth is not served): only the
 * members the app calls. It lives with the main sources because main code compiles against it.
 * {@code f} is the signed-in user (the field the account screen reads), null when signed out.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    public volatile FirebaseUser f;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return f;
    }
}
