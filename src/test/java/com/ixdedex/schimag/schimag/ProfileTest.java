/*
 * Opens Home signed in and reaches ProfileFragment, either by the profile picture or by the More
 * tab's settings row. editName waits for the profile to load, checks the three shown fields, opens
 * the edit dialog, types a name and presses next. The tests then compare the screen, the first
 * user in the server's state and the user stored by DbHelper. The field main is set by home and
 * read by editName, so home must run first.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.Gson;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.fragment.ProfileFragment;
import com.ixdedex.schimag.schimag.modal.User;
import com.ixdedex.schimag.schimag.utils.DbHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The profile shows name, email and mobile from the server; the name is edited in a dialog. */
public class ProfileTest extends AppCase {
    private MainActivity main;

    /**
     * Reads a TextView's text under the given view; it fails with ClassCastException if the id is
     * not a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Also keeps the activity in main for editName and the tests.
     */
    private MainActivity home() {
        signedIn(true);
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The profile screen once view_profile.php has answered; opens the edit_name dialog with this name typed. */
    private Dialog editName(String name) {
        // Runs the posted fragment switch, so framlayout holds the profile fragment before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.framlayout).getClass());
        View profile = main.getSupportFragmentManager().findFragmentById(R.id.framlayout).requireView();
        // The test waits on the email, then expects the name and mobile to be filled already.
        waitFor(() -> "asha@example.com".equals(text(profile, R.id.tv_email)));
        assertEquals("Asha Kumar", text(profile, R.id.tv_name));
        assertEquals("9876543210", text(profile, R.id.tv_mobile));
        profile.findViewById(R.id.iv_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView field = dialog.findViewById(R.id.et_name);
        // The dialog opens holding the current name, which is replaced before next is pressed.
        assertEquals("Asha Kumar", field.getText().toString());
        field.setText(name);
        dialog.findViewById(R.id.btn_next).performClick();
        return dialog;
    }

    /**
     * Reads the first user's username from the server's state, which shows whether an edit reached
     * the server.
     */
    private String serverName() {
        return server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("username").getAsString();
    }

    @Test public void homePictureOpensProfileAndTheNameIsEdited() {
        home().findViewById(R.id.profilepic).performClick();
        Dialog dialog = editName("Asha Rao");
        View profile = main.getSupportFragmentManager().findFragmentById(R.id.framlayout).requireView();
        waitFor(() -> "Asha Rao".equals(text(profile, R.id.tv_name)));
        assertEquals("Hello, Asha Rao", text(profile, R.id.tv_nametitle));
        // A saved edit closes the dialog and updates the server. The user JSON in DbHelper may
        // change later, hence the wait before it is parsed with Gson.
        assertFalse(dialog.isShowing());
        assertEquals("Asha Rao", serverName());
        DbHelper db = new DbHelper(main);
        waitFor(() -> "Asha Rao".equals(new Gson().fromJson(db.getuserData(), User.class).getName()));
    }

    @Test public void pullToRefreshReloadsTheProfile() {
        home().findViewById(R.id.profilepic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View profile = main.getSupportFragmentManager().findFragmentById(R.id.framlayout).requireView();
        waitFor(() -> "Asha Kumar".equals(text(profile, R.id.tv_name)));
        // The name is changed only on the server, so the screen can show it only after a reload.
        server.state().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("username", "Asha Rao");
        SwipeRefreshLayout swipe = profile.findViewById(R.id.swpieref);
        // The refreshing flag is set by hand before onRefresh is called, so the later check that
        // it is off shows the reload turned it off.
        swipe.setRefreshing(true); // as the pull does before it calls the listener
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The refresh counts as done once the new name shows and the spinner is off.
        waitFor(() -> "Asha Rao".equals(text(profile, R.id.tv_name)) && !swipe.isRefreshing());
    }

    @Test public void blankNameFromMoreSettingsIsRefused() {
        home().findViewById(R.id.nav_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.et_setting).performClick();
        // A name of three spaces counts as blank: a toast asks for a name, the dialog stays open
        // and the server keeps the old name.
        Dialog dialog = editName("   ");
        waitForToast("Enter Name");
        assertTrue(dialog.isShowing());
        assertEquals("Asha Kumar", serverName());
    }
}
