// Stand-in for Firebase Auth, a sign-in service that is not served here: an anonymous sign-in
// completes at once.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        return Task.<AuthResult>forResult(new AuthResult() { });
    }
}
