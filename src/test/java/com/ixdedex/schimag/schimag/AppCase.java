package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixdedex.schimag.device.AndroidKeyStoreStandIn;
import com.ixdedex.schimag.schimag.utils.DbHelper;
import com.ixdedex.schimag.schimag.utils.GlobalData;
import com.ixdedex.schimag.schimag.utils.ObservableObject;
import com.ixdedex.schimag.server.AppServer;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared by the tests: the server replacement on 127.0.0.1, BASE_URL pointed at it, the keystore's stand-in, and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected AppServer server;

    @Before public void startServer() {
        server = AppServer.start();
        // Static, so it has to point at this test's server before any activity or client is built.
        GlobalData.BASE_URL = server.baseUrl();
        // The instance is shared by every test in the process, so observers left by earlier tests'
        // activities would otherwise still be notified.
        ObservableObject.getInstance().deleteObservers();
        // Installed before each test so that activities built later find it in place.
        AndroidKeyStoreStandIn.install();
    }

    @After public void stopServer() { server.stop(); }

    /** Idles the main looper, where Retrofit posts its callbacks, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        // Checked first, so a condition that already holds returns without idling.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives replies from other threads time to be posted; an interrupt fails the
            // test instead of being swallowed.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Checked once more after the deadline, so a condition met on the last pass still passes.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Waits for a toast with this text. */
    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the activity that this one started, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        // On a mismatch the message is the class that was actually started.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Stores the seed user (id 1) as LoginActivity does, and optionally the location that FetchLocationActivity saves. */
    protected static void signedIn(boolean withLocation) {
        // The id "1" matches custid in the orders the tests seed and the first entry of the
        // server's users.
        new DbHelper(RuntimeEnvironment.getApplication()).insertUserData(
                "{\"id\":\"1\",\"name\":\"Asha Kumar\",\"email\":\"asha@example.com\",\"phone\":\"9876543210\"}");
        if (withLocation) {
            GlobalData.savePincodeId(RuntimeEnvironment.getApplication(), "1");
            GlobalData.saveHomeScreenLocation(RuntimeEnvironment.getApplication(), "13.04", "80.23", "T Nagar, Chennai", "600017");
        }
    }
}
