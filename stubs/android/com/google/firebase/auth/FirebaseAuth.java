// Stand-in for Firebase Auth's phone sign-in (a sign-in service, not served here).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Succeeds when the credential's code is the one sent for its verification id. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        // Success signs in no user here, unlike Firebase, which sets the current user.
        if (PhoneAuthProvider.getInstance().wasSent(credential.getVerificationId(), credential.getSmsCode())) {
            return Tasks.forResult(new AuthResult() {});
        }
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "The sms verification code used to create the phone auth credential is invalid."));
    }

    public void signOut() {
        // No signed-in user is kept here, so there is nothing to clear.
    }

    public interface AuthStateListener {
    }
}
