// Stand-in for Firebase Auth's phone sign-in (a sign-in service, not served here).
// The code is "sent" by logging it, as the device would receive it by SMS; no SMS is read back automatically,
// so the auto-retrieval time-out comes when the given timeout has passed.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    private final Map<String, String> sentCodes = new HashMap<>();
    private final Random random = new Random();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, executor, callbacks, null);
    }

    /** With the token of an earlier request, the code is sent again (each send here makes a new one). */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        synchronized (sentCodes) {
            sentCodes.put(verificationId, code);
        }
        Log.i("PhoneAuthProvider", "SMS to " + phoneNumber + ": verification code " + code);
        // Unlike Firebase, which can also call onVerificationCompleted or onVerificationFailed,
        // only onCodeSent and, after the timeout, onCodeAutoRetrievalTimeOut are ever called here.
        executor.execute(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> executor.execute(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId)), unit.toMillis(timeout));
    }

    boolean wasSent(String verificationId, String smsCode) {
        synchronized (sentCodes) {
            return smsCode != null && smsCode.equals(sentCodes.get(verificationId));
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
