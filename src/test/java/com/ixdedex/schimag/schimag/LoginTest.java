/*
 * Covers LoginActivity. login builds a fresh activity and fills email and password, and each test
 * then clicks login and checks the toast, the started activity, the user stored by DbHelper and
 * the "remember" preferences. The success case also reopens the screen to see the remembered
 * values. Empty email, a broken connection and a wrong password must each start nothing, and a
 * wrong password must leave no stored user.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import com.ixdedex.schimag.schimag.activity.LoginActivity;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.utils.DbHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Log in with email and password; "remember" fills the fields next time. */
public class LoginTest extends AppCase {
    /**
     * Only fills the two fields. The click is left to each test, so options such as the remember
     * box can be set first.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_username)).setText(email);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        return a;
    }

    @Test public void loginOpensHomeStoresUserAndRemembers() {
        // The remember box is ticked before the click, so the remembered values can be checked on
        // the second screen below.
        LoginActivity a = login("asha@example.com", "asha1234");
        ((CheckBox) a.findViewById(R.id.cb_save)).setChecked(true);
        a.findViewById(R.id.btn_login).performClick();
        waitForToast("Login successful");
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The stored user is a JSON string; the test expects the id field "1" and the name the
        // server gave.
        String user = new DbHelper(RuntimeEnvironment.getApplication()).getuserData();
        assertTrue(user, user.contains("\"id\":\"1\"") && user.contains("Asha Kumar"));
        // The "remember" preferences are turned into a map string, and the plain password must not
        // appear in any key or value.
        String kept = a.getSharedPreferences("remember", 0).getAll().toString();
        assertFalse(kept, kept.contains("asha1234"));

        // A second, fresh LoginActivity shows what was remembered: both fields refilled, password
        // included, and the box ticked.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("asha@example.com", ((EditText) again.findViewById(R.id.et_username)).getText().toString());
        assertEquals("asha1234", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_save)).isChecked());
    }

    @Test public void emptyEmailIsRefused() {
        LoginActivity a = login("", "asha1234");
        a.findViewById(R.id.btn_login).performClick();
        waitForToast("Enter Email");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void lostConnectionShowsAnError() {
        // breakOff is set before the activity is built, so the login request fails; the expected
        // toast text is exactly the app's message for that case.
        server.breakOff("userLogin.php");
        LoginActivity a = login("asha@example.com", "asha1234");
        a.findViewById(R.id.btn_login).performClick();
        waitForToast("Somthing went wrong");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void wrongPasswordShowsServerMessage() {
        LoginActivity a = login("asha@example.com", "wrong");
        a.findViewById(R.id.btn_login).performClick();
        waitForToast("Invalid email or password");
        assertNull(shadowOf(a).getNextStartedActivity());
        // A refused login must store no user, so getuserData is expected to give null.
        assertNull(new DbHelper(RuntimeEnvironment.getApplication()).getuserData());
    }
}
