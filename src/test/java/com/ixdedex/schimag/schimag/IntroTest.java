/*
 * Checks that each of the intro screen's two buttons leads to its own screen. Both clicks are made
 * on one IntroActivity, and the expected class is handed to next after each click.
 */
package com.ixdedex.schimag.schimag;

import com.ixdedex.schimag.schimag.activity.IntroActivity;
import com.ixdedex.schimag.schimag.activity.LoginActivity;
import com.ixdedex.schimag.schimag.activity.SignupActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The intro screen's two buttons. */
public class IntroTest extends AppCase {
    @Test public void buttonsOpenLoginAndSignup() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.btn_login).performClick();
        next(intro, LoginActivity.class);
        // The signup click comes only after the login start has been checked, so each check sees
        // just the screen its own click opened.
        intro.findViewById(R.id.btn_signup).performClick();
        next(intro, SignupActivity.class);
    }
}
