/*
 * Checks that MainActivity's bottom bar keeps its own tab switching when test listeners are
 * attached, and that every listener sees each tap. The activity starts with location extras, so
 * Home is on screen first. One list records the calls of both listener kinds, and the final
 * assertion expects them interleaved per tap, the item listener before the position listener.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.bralevex.user.customview.bottomnav.ListenableBottomNavigationView;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.fragment.BookingListFragment;
import com.ixdedex.schimag.schimag.fragment.HomeFragment;
import com.ixdedex.schimag.schimag.fragment.MoreFragment;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** MainActivity's ListenableBottomNavigationView calls every listener, in order, and switches the tab. */
public class BottomBarTest extends AppCase {
    @Test public void everyListenerIsCalledInOrderAndTheTabSwitches() {
        // signedIn(true) stores the user and location that MainActivity reads, and the intent
        // repeats the location as extras.
        signedIn(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("lat", "13.04")
                .putExtra("lan", "80.23").putExtra("address", "T Nagar, Chennai").putExtra("pincode", "600017");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.framlayout) instanceof HomeFragment);

        ListenableBottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        List<String> calls = new ArrayList<>();
        // The setter adds to MainActivity's listener instead of replacing it.
        bar.setOnNavigationItemSelectedListener(item -> calls.add("item " + item.getTitle()) && false);
        // The cast picks the overload taking a Kotlin Function1 of the position; the expected list
        // shows Bookings reported as 1 and More as 2.
        bar.addOnNavigationItemSelectedListener((Function1<Integer, Unit>) position -> { calls.add("position " + position); return Unit.INSTANCE; });

        bar.findViewById(R.id.nav_bookings).performClick();
        // Idling lets the fragment transaction commit before the content of framlayout is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.framlayout) instanceof BookingListFragment);
        assertEquals(R.id.nav_bookings, bar.getSelectedItemId());

        bar.findViewById(R.id.nav_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.framlayout) instanceof MoreFragment);
        assertEquals(R.id.nav_more, bar.getSelectedItemId());
        assertEquals(List.of("item Bookings", "position 1", "item More", "position 2"), calls);
    }
}
