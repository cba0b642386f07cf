/*
 * Opens Home signed in, switches to the More tab and checks where its rows lead. The three page
 * rows open WebviewActivity with a url extra and a title, Rate us starts a store view intent, and
 * a confirmed Logout clears the stored user and starts SplashActivity.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.activity.SplashActivity;
import com.ixdedex.schimag.schimag.activity.WebviewActivity;
import com.ixdedex.schimag.schimag.utils.DbHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The More tab's pages, Rate us and Logout. */
public class MoreTest extends AppCase {
    /**
     * idle runs what the tab click posted on the main looper, so the More tab's rows can be found
     * through main afterwards.
     */
    private MainActivity more() {
        signedIn(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test public void pagesOpenInWebviewWithTheirTitle() {
        MainActivity main = more();
        // Three parallel arrays: row i must open the base address plus urls[i] and show titles[i],
        // so all three must stay the same length.
        int[] rows = {R.id.et_aboutus, R.id.et_contactus, R.id.et_gallery};
        String[] titles = {"About Us", "Contact Us", "Gallery"};
        String[] urls = {"about-us.html", "contact-us.html", "gallery.php"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // Each click's started activity is taken before the next click, so the pages are
            // checked one by one in array order.
            WebviewActivity page = next(main, WebviewActivity.class);
            assertEquals("https://school-portal.example/" + urls[i], page.getIntent().getStringExtra("url"));
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.tv_textview)).getText().toString());
        }
    }

    @Test public void rateUsOpensTheStore() {
        MainActivity main = more();
        main.findViewById(R.id.et_rateus).performClick();
        // The store link is a market: URI that carries the app's own package name.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixdedex.schimag.schimag", store.getDataString());
    }

    @Test public void confirmedLogoutClearsUserAndRestarts() {
        MainActivity main = more();
        main.findViewById(R.id.btn_logout).performClick();
        // Only the positive button of the latest dialog confirms. idle then runs what the click
        // posted before the database and the started activity are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new DbHelper(RuntimeEnvironment.getApplication()).getuserData());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
