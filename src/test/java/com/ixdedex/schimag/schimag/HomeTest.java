package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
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
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: Home's sections for the saved pincode and pull to refresh; job 10: its "view all" new services. */
public class HomeTest extends AppCase {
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

    private static int pages(MainActivity main, int pagerId) {
        ViewPager pager = main.findViewById(pagerId);
        return pager.getAdapter() == null ? -1 : pager.getAdapter().getCount();
    }

    private JsonArray state(String name) {
        return server.state().getAsJsonArray(name);
    }

    @Test public void homeShowsItsSectionsAndPullToRefreshReloadsThem() throws Exception {
        File picture = File.createTempFile("profile", ".png");
        picture.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        state("users").get(0).getAsJsonObject().addProperty("image", picture.getAbsolutePath());

        MainActivity main = home();
        RecyclerView grid = main.findViewById(R.id.recyclerview);
        ImageView profile = main.findViewById(R.id.profilepic);
        waitFor(() -> titles(grid).equals(List.of("Cleaning", "Appliance Repair")) && pages(main, R.id.viewpager) == 2
                && pages(main, R.id.viewpager_new) == 2 && pages(main, R.id.viewpager_offer) == 1
                && profile.getDrawable() instanceof BitmapDrawable // Glide's picture, no longer the layout's person_icon
                && shadowOf(profile.getDrawable()).getCreatedFromResId() != R.drawable.person_icon);
        assertEquals("T Nagar, Chennai", ((TextView) main.findViewById(R.id.tv_textview)).getText().toString());

        state("categories").add(JsonParser.parseString(
                "{\"id\":\"4\",\"name\":\"Pest Control\",\"icon\":\"\",\"pincode_ids\":[\"1\"]}"));
        state("banners").remove(1);
        state("new_services").add(state("new_services").get(0).deepCopy());
        state("offers").add(state("offers").get(0).deepCopy());
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> titles(grid).equals(List.of("Cleaning", "Appliance Repair", "Pest Control"))
                && pages(main, R.id.viewpager) == 1 && pages(main, R.id.viewpager_new) == 3
                && pages(main, R.id.viewpager_offer) == 2);
    }

    @Test public void viewAllListsTheNewServices() {
        MainActivity main = home();
        main.findViewById(R.id.rv_view_new_services).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NewServiceListFragment page = (NewServiceListFragment) main.getSupportFragmentManager().findFragmentById(R.id.framlayout);
        assertEquals("New Services", ((TextView) page.requireView().findViewById(R.id.tv_textview)).getText().toString());
        RecyclerView list = page.requireView().findViewById(R.id.recyclerview);
        waitFor(() -> titles(list).equals(List.of("AC Repair", "Bathroom Cleaning")));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount()); // back returns to Home
    }
}
