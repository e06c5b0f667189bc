// Stand-in for Firebase Auth, a sign-in service that is not served here: a sign-in's result.
package com.google.firebase.auth;

public interface AuthResult {
}
