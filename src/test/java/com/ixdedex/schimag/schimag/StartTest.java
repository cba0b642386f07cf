/*
 * Checks where SplashActivity sends the user. Each case advances the main looper by 2.1 s, just
 * past the splash delay, and reads the intent the splash started, if any.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.ixdedex.schimag.schimag.activity.FetchLocationActivity;
import com.ixdedex.schimag.schimag.activity.IntroActivity;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.activity.SplashActivity;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher routes after its 2 s splash. */
public class StartTest extends AppCase {
    private Intent afterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test public void backBeforeTheDelayRoutesNowhere() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        // Pausing, stopping and destroying before the delay ends, then idling, shows that a splash
        // the user has left starts nothing later.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test public void noStoredUserOpensIntro() {
        assertEquals(IntroActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test public void userWithoutLocationFetchesOne() {
        // With signedIn(false), the route goes to FetchLocationActivity instead of home.
        signedIn(false);
        assertEquals(FetchLocationActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test public void userWithLocationOpensHomeWithIt() {
        signedIn(true);
        Intent next = afterSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The stored location goes along as extras: "address" and "lan".
        assertEquals("T Nagar, Chennai", next.getStringExtra("address"));
        assertEquals("80.23", next.getStringExtra("lan"));
    }
}
