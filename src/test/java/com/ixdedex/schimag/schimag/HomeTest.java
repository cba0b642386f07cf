/*
 * Checks MainActivity's Home sections (category grid, three carousels, profile picture and
 * location label) for the saved pincode, and that pull to refresh reloads them. Tests change the
 * server's JSON arrays after the first load and then trigger the refresh listener, so the counts
 * before and after show what was reloaded. A Robolectric shadow makes the geocoder throw, to check
 * the location label's fallback. scrollLoops counts the carousels' pending auto-scroll callbacks,
 * to check that refreshing does not stack extra loops and that leaving Home ends them.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.fragment.NewServiceListFragment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Home's sections for the saved pincode and pull to refresh; its "view all" new services. */
public class HomeTest extends AppCase {
    /**
     * Signs in with the saved location and passes the same location as intent extras, then builds
     * and sets up the activity.
     */
    private MainActivity home() {
        signedIn(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("lat", "13.04")
                .putExtra("lan", "80.23").putExtra("address", "T Nagar, Chennai").putExtra("pincode", "600017");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        return out;
    }

    /**
     * Returns -1 while a pager has no adapter, so the wait conditions cannot hold before a section
     * has loaded.
     */
    private static int pages(MainActivity main, int pagerId) {
        ViewPager pager = main.findViewById(pagerId);
        return pager.getAdapter() == null ? -1 : pager.getAdapter().getCount();
    }

    private JsonArray state(String name) {
        return server.state().getAsJsonArray(name);
    }

    /** The carousels' autoScroll loops waiting on the main looper. */
    private static int scrollLoops() {
        // Walks the main queue's private linked list through the fields mMessages and next,
        // counting pending messages whose callback class name contains autoScroll.
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() != null && m.getCallback().getClass().getName().contains("autoScroll")) n++;
        return n;
    }

    /** A geocoder whose service or network is unavailable, as on a device: the lookup throws. */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutService {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    @Test public void homeShowsItsSectionsAndPullToRefreshReloadsThem() throws Exception {
        File picture = File.createTempFile("profile", ".png");
        picture.deleteOnExit();
        // An 8×8 PNG is written to a temp file, and its path becomes the seed user's image, so the
        // profile picture can load from disk.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        state("users").get(0).getAsJsonObject().addProperty("image", picture.getAbsolutePath());

        MainActivity main = home();
        RecyclerView grid = main.findViewById(R.id.recyclerview);
        ImageView profile = main.findViewById(R.id.profilepic);
        // The first load expects 2 categories, 2 banners, 2 new services and 1 offer.
        waitFor(() -> titles(grid).equals(List.of("Cleaning", "Appliance Repair")) && pages(main, R.id.viewpager) == 2
                && pages(main, R.id.viewpager_new) == 2 && pages(main, R.id.viewpager_offer) == 1
                && profile.getDrawable() instanceof BitmapDrawable // Glide's picture, no longer the layout's person_icon
                && shadowOf(profile.getDrawable()).getCreatedFromResId() != R.drawable.person_icon);
        assertEquals("T Nagar, Chennai", ((TextView) main.findViewById(R.id.tv_textview)).getText().toString());

        // pincode_ids holds "1", the pincode id that signedIn saved, so the new category belongs
        // in this Home.
        state("categories").add(JsonParser.parseString(
                "{\"id\":\"4\",\"name\":\"Pest Control\",\"icon\":\"\",\"pincode_ids\":[\"1\"]}"));
        state("banners").remove(1);
        state("new_services").add(state("new_services").get(0).deepCopy());
        state("offers").add(state("offers").get(0).deepCopy());
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // After the refresh: categories 2 + 1 = 3, banners 2 − 1 = 1, new services 2 + 1 = 3 and
        // offers 1 + 1 = 2.
        waitFor(() -> titles(grid).equals(List.of("Cleaning", "Appliance Repair", "Pest Control"))
                && pages(main, R.id.viewpager) == 1 && pages(main, R.id.viewpager_new) == 3
                && pages(main, R.id.viewpager_offer) == 2);
    }

    @Test @Config(shadows = GeocoderWithoutService.class)
    public void locationWithoutAddressTextAndNoGeocoderStillShowsHome() {
        signedIn(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("lat", "13.04")
                .putExtra("lan", "80.23").putExtra("pincode", "600017");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView grid = main.findViewById(R.id.recyclerview);
        waitFor(() -> titles(grid).equals(List.of("Cleaning", "Appliance Repair")));
        // Home must still load, with the label falling back to Select location.
        assertEquals("Select location", ((TextView) main.findViewById(R.id.tv_textview)).getText().toString());
    }

    @Test public void pullToRefreshKeepsOneScrollLoopAPagerAndLeavingEndsThem() {
        MainActivity main = home();
        waitFor(() -> pages(main, R.id.viewpager) == 2 && pages(main, R.id.viewpager_new) == 2 && pages(main, R.id.viewpager_offer) == 1);
        state("banners").remove(1);
        state("new_services").add(state("new_services").get(0).deepCopy());
        state("offers").add(state("offers").get(0).deepCopy());
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> pages(main, R.id.viewpager) == 1 && pages(main, R.id.viewpager_new) == 3 && pages(main, R.id.viewpager_offer) == 2);
        // 3 means one loop for each of the three pagers, so the refresh did not leave a second
        // loop running for any of them.
        assertEquals(3, scrollLoops());
        main.findViewById(R.id.nav_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to the More tab must clear all pending auto-scroll callbacks.
        assertEquals(0, scrollLoops());
    }

    @Test public void viewAllListsTheNewServices() {
        MainActivity main = home();
        // This view opens the full list of new services in framlayout.
        main.findViewById(R.id.rv_view_new_services).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NewServiceListFragment page = (NewServiceListFragment) main.getSupportFragmentManager().findFragmentById(R.id.framlayout);
        assertEquals("New Services", ((TextView) page.requireView().findViewById(R.id.tv_textview)).getText().toString());
        RecyclerView list = page.requireView().findViewById(R.id.recyclerview);
        // The list loads asynchronously, so the test waits for both titles in this order.
        waitFor(() -> titles(list).equals(List.of("AC Repair", "Bathroom Cleaning")));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount()); // back returns to Home
    }
}
