/*
 * Follows Home's category grid into a category's subcategory list and from there into
 * AddServiceActivity. The Home intent carries the location extras, and the pincode among them must
 * reach the service page's intent. The helpers read rows by their tv_title texts and click a row
 * by its title, so every step keys on the text shown rather than on positions.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ixdedex.schimag.schimag.activity.AddServiceActivity;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.fragment.ServiceListFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Home's category tile → ServiceListFragment with its subcategories → AddServiceActivity. */
public class CategoryTest extends AppCase {
    /**
     * Only the children currently attached to the RecyclerView are read, in screen order, so this
     * suits the short lists these tests use.
     */
    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        return out;
    }

    private static void tap(RecyclerView rv, String title) {
        // A title that is missing gives index -1, getChildAt then returns null, and the next line
        // fails with a NullPointerException that ends the test.
        View row = rv.getChildAt(titles(rv).indexOf(title));
        row.findViewById(R.id.ll_layout).performClick();
        // Idling runs the click's fragment transaction or activity start before the caller looks
        // for the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void categoryListsItsSubcategoriesAndOpensOne() {
        signedIn(true);
        Intent home = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("lat", "13.04")
                .putExtra("lan", "80.23").putExtra("address", "T Nagar, Chennai").putExtra("pincode", "600017");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        RecyclerView grid = main.findViewById(R.id.recyclerview);
        // Categories load asynchronously, so the test waits until both titles are present in
        // exactly this order.
        waitFor(() -> titles(grid).equals(List.of("Cleaning", "Appliance Repair")));

        tap(grid, "Appliance Repair");
        ServiceListFragment page = (ServiceListFragment) main.getSupportFragmentManager().findFragmentById(R.id.framlayout);
        RecyclerView list = page.requireView().findViewById(R.id.recyclerview);
        waitFor(() -> titles(list).equals(List.of("AC Repair", "Washing Machine Repair")));
        // The list page's header repeats the name of the tapped category.
        assertEquals("Appliance Repair", ((TextView) page.requireView().findViewById(R.id.tv_textview)).getText().toString());

        tap(list, "AC Repair");
        AddServiceActivity service = next(main, AddServiceActivity.class);
        // The pincode given to MainActivity in the Home intent must still be on the intent that
        // opens the service page.
        assertEquals("600017", service.getIntent().getStringExtra("pincode"));
        assertEquals("AC Repair", service.title.getText().toString());
        // The service types load after the page opens, so the test waits for both chips before
        // reading the first one.
        waitFor(() -> service.serviceTypeFlexLayout.getChildCount() == 2);
        assertEquals("AC Service", ((TextView) service.serviceTypeFlexLayout.getChildAt(0)).getText().toString());
    }
}
