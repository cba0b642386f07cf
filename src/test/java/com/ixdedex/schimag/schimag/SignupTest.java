/*
 * Covers sign-up from the form to the location screen. fill() types the five fields and taps sign
 * up, and signUpToOtpSheet() waits for the code sheet. smsCode() reads the code that
 * PhoneAuthProvider logged, and enterCode() submits it on the sheet. Cases check the toasts,
 * whether the next activity starts, the user rows in server.state() and the user data saved by
 * DbHelper. breakOff makes a chosen endpoint fail partway through its response.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import com.google.gson.JsonObject;
import com.ixdedex.schimag.schimag.activity.FetchLocationActivity;
import com.ixdedex.schimag.schimag.activity.IntroActivity;
import com.ixdedex.schimag.schimag.activity.SignupActivity;
import com.ixdedex.schimag.schimag.utils.DbHelper;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Sign up, confirm the phone with the code sent by SMS, then on to the location screen. */
public class SignupTest extends AppCase {
    /**
     * setup() takes the activity through create, start and resume, so its views are ready for
     * fill().
     */
    private static SignupActivity open() {
        return Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    private static void fill(SignupActivity a, String name, String email, String mobile, String pass, String again) {
        ((EditText) a.findViewById(R.id.et_username)).setText(name);
        ((EditText) a.findViewById(R.id.et_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) a.findViewById(R.id.et_password)).setText(pass);
        ((EditText) a.findViewById(R.id.et_confirm_password)).setText(again);
        // Validation runs on this click, so the cases for empty or unmatched fields read the toast
        // straight after it.
        a.findViewById(R.id.btn_signup).performClick();
    }

    /** Signs Ravi up and waits for the OTP sheet. */
    private static Dialog signUpToOtpSheet(SignupActivity a) {
        fill(a, "Ravi", "ravi@example.com", "9123456780", "ravi1234", "ravi1234");
        // Checks for et_otp as well as a showing dialog, so that another dialog, such as a
        // progress one, is not taken for the code sheet.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_otp) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void enterCode(Dialog sheet, String code) {
        shadowOf(Looper.getMainLooper()).idle(); // onCodeSent arrives on the main thread
        ((EditText) sheet.findViewById(R.id.et_otp)).setText(code);
        sheet.findViewById(R.id.btn_next).performClick();
    }

    /** The code that the phone sign-in stand-in "sent" by SMS (logged). */
    private static String smsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // The latest entry holds the code of the last send; after a resend, it is the new code.
        String msg = logs.get(logs.size() - 1).msg;
        // The app sends to the mobile with the +91 prefix, so 9123456780 becomes +919123456780.
        assertTrue(msg, msg.startsWith("SMS to +919123456780"));
        // The logged message ends with the six-digit code, so the last six characters are taken;
        // for example, "...verification code 004213" gives "004213".
        return msg.substring(msg.length() - 6);
    }

    private JsonObject user(String email) {
        for (var u : server.state().getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("email").getAsString().equals(email)) return u.getAsJsonObject();
        }
        // Null when no user has this email, which the refusal cases use to show that nothing was
        // registered.
        return null;
    }

    @Test public void signUpWithTheRightCodeActivatesAndFetchesLocation() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.btn_signup).performClick();
        SignupActivity a = next(intro, SignupActivity.class);
        Dialog sheet = signUpToOtpSheet(a);
        assertEquals("Registered successfully", ShadowToast.getTextOfLatestToast());
        JsonObject u = user("ravi@example.com");
        // Registration stores the user as not activated; only the code turns activation on.
        assertFalse(u.get("activated").getAsBoolean());
        enterCode(sheet, smsCode());
        // The activation answer comes back asynchronously, so the case waits for the next activity
        // before checking it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        next(a, FetchLocationActivity.class);
        assertEquals("Account activated", ShadowToast.getTextOfLatestToast());
        assertTrue(u.get("activated").getAsBoolean());
        assertEquals("9123456780", u.get("mobile").getAsString());
        String stored = new DbHelper(RuntimeEnvironment.getApplication()).getuserData();
        // The saved user must hold the id the server gave the new row.
        assertTrue(stored, stored.contains("\"id\":\"" + u.get("id").getAsString() + "\""));
        assertTrue(stored, stored.contains("\"name\":\"Ravi\",\"email\":\"ravi@example.com\",\"phone\":\"9123456780\""));
    }

    @Test public void resendAfterTheTimeOutSendsANewCodeThatWorks() {
        SignupActivity a = open();
        Dialog sheet = signUpToOtpSheet(a);
        View resend = sheet.findViewById(R.id.tv_resend);
        String first = smsCode();
        assertEquals(View.GONE, resend.getVisibility());
        // Advancing the main looper by 60 s lets the auto-retrieval time-out run, which shows
        // resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        assertEquals(View.GONE, resend.getVisibility());
        // One log entry per send: the first send and the resend.
        assertEquals(2, ShadowLog.getLogsForTag("PhoneAuthProvider").size());
        String second = smsCode();
        // Each send draws a new random code; if the two match, the check that the old code fails
        // is skipped.
        if (!first.equals(second)) {
            enterCode(sheet, first);
            waitForToast("Invalid code entered...");
        }
        enterCode(sheet, second);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(user("ravi@example.com").get("activated").getAsBoolean());
    }

    @Test public void lostConnectionAtSignUpShowsAnError() {
        // Broken off before signing up, so registration itself fails.
        server.breakOff("registerUser.php");
        fill(open(), "Ravi", "ravi@example.com", "9123456780", "ravi1234", "ravi1234");
        waitForToast("Somthing went wrong");
    }

    @Test public void lostConnectionAtActivationShowsAnError() {
        SignupActivity a = open();
        Dialog sheet = signUpToOtpSheet(a);
        // Broken off only after the sheet is up, so registration succeeds and activation fails.
        server.breakOff("activate_user.php");
        enterCode(sheet, smsCode());
        waitForToast("Somthing went wrong");
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test public void emptyFieldIsRefused() {
        SignupActivity a = open();
        fill(a, "Ravi", "ravi@example.com", "", "ravi1234", "ravi1234");
        assertEquals("Enter Mobile", ShadowToast.getTextOfLatestToast());
        assertNull(user("ravi@example.com"));
    }

    @Test public void differentPasswordsAreRefused() {
        SignupActivity a = open();
        fill(a, "Ravi", "ravi@example.com", "9123456780", "ravi1234", "ravi4321");
        assertEquals("Enter Password & Confirm password not matching", ShadowToast.getTextOfLatestToast());
        assertNull(user("ravi@example.com"));
    }

    @Test public void wrongCodeIsRefused() {
        SignupActivity a = open();
        Dialog sheet = signUpToOtpSheet(a);
        String right = smsCode();
        // Picks a code that is sure to differ from the right one.
        enterCode(sheet, right.equals("000000") ? "111111" : "000000");
        waitForToast("Invalid code entered...");
        assertTrue(sheet.isShowing());
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertFalse(user("ravi@example.com").get("activated").getAsBoolean());
        // A refused code saves no user on the device.
        assertNull(new DbHelper(RuntimeEnvironment.getApplication()).getuserData());
    }

    @Test public void takenEmailOrMobileIsRefused() {
        SignupActivity a = open();
        fill(a, "Asha again", "asha@example.com", "9000000001", "x1234", "x1234");
        waitForToast("Email or mobile already registered");
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Only the seeded user remains; the refused sign-up added no row.
        assertEquals(1, server.state().getAsJsonArray("users").size());
    }
}
