// Stand-in for Firebase Auth's phone sign-in (a sign-in service, not served here).
package com.google.firebase.auth;

/**
 * Declares no getUser(), unlike Firebase's AuthResult.
 */
public interface AuthResult {
}
