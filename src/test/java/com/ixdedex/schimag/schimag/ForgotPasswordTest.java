/*
 * Exercises the forgot-password flow from LoginActivity's link through ForgotPassActivity. The
 * mobile number goes to forgetpassword.php, and once it is accepted a reset fragment tagged HOME
 * is added. The phone verification code is read from the log, then the new password is sent to
 * resetpass.php. Failure cases use server.breakOff to make one endpoint fail without a message,
 * and the mismatch case confirms that the stored password stays unchanged.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.ixdedex.schimag.schimag.activity.ForgotPassActivity;
import com.ixdedex.schimag.schimag.activity.LoginActivity;
import com.ixdedex.schimag.schimag.activity.SplashActivity;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Forgot password from the login screen: mobile, the phone code, a new password twice. */
public class ForgotPasswordTest extends AppCase {
    /**
     * Set by openForgot and read by the later steps and assertions.
     */
    private ForgotPassActivity forgot;

    private void openForgot(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgot).performClick();
        forgot = next(login, ForgotPassActivity.class);
        ((EditText) forgot.findViewById(R.id.et_mobile)).setText(mobile);
        forgot.findViewById(R.id.btn_submit).performClick();
    }

    /** The reset screen after the mobile is accepted, with the code and both passwords typed. */
    private View resetScreen(String password, String confirm) {
        openForgot("9876543210");
        // The reset fragment is added only after the server accepts the mobile number, so the test
        // waits for the HOME tag.
        waitFor(() -> forgot.getSupportFragmentManager().findFragmentByTag("HOME") != null);
        Fragment reset = forgot.getSupportFragmentManager().findFragmentByTag("HOME");
        shadowOf(Looper.getMainLooper()).idle();
        // The code is taken from the last six characters of the latest PhoneAuthProvider log line,
        // so this relies on the code ending that message.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String sms = logs.get(logs.size() - 1).msg;
        View v = reset.requireView();
        ((EditText) v.findViewById(R.id.et_otp)).setText(sms.substring(sms.length() - 6));
        ((EditText) v.findViewById(R.id.et_password)).setText(password);
        ((EditText) v.findViewById(R.id.et_confirmpassword)).setText(confirm);
        v.findViewById(R.id.btn_submit).performClick();
        return v;
    }

    @Test public void resetPasswordThenLogInWithIt() {
        resetScreen("newpass99", "newpass99");
        // Success is shown as an AlertDialog, and its positive button leads to SplashActivity.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());

        // Logging in afresh with the new password shows the server stored it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("asha@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("newpass99");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("Login successful");
    }

    @Test public void acceptedMobileOpensTheResetScreenWhenTheAppWentToTheBackground() {
        ActivityController<ForgotPassActivity> controller = Robolectric.buildActivity(ForgotPassActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.et_mobile)).setText("9876543210");
        controller.get().findViewById(R.id.btn_submit).performClick();
        // The activity's state is saved and the activity stopped before the reply is handled. The
        // reset fragment must still appear once the reply comes in.
        controller.pause().saveInstanceState(new Bundle()).stop(); // before the reply is handled
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("HOME") != null);
    }

    @Test public void mobileRequestFailingWithoutAMessageShowsAnError() {
        // With the endpoint failing without a message, the app's own fallback toast must appear,
        // matching this text exactly.
        server.breakOff("forgetpassword.php");
        openForgot("9876543210");
        waitForToast("Somthing went wrong");
    }

    @Test public void resetRequestFailingWithoutAMessageShowsAnError() {
        server.breakOff("resetpass.php");
        resetScreen("newpass99", "newpass99");
        waitForToast("Somthing went wrong");
    }

    @Test public void emptyMobileIsRefused() {
        openForgot("");
        waitForToast("Enter Mobile");
        // An empty mobile number is refused before any reset fragment is added.
        assertNull(forgot.getSupportFragmentManager().findFragmentByTag("HOME"));
    }

    @Test public void differentPasswordsAreRefused() {
        resetScreen("newpass99", "newpass98");
        waitForToast("Password & confirm password not match");
        // asha1234 is the seed user's password, which must be untouched after a mismatch.
        assertEquals("asha1234", server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("password").getAsString());
    }
}
