/*
 * Checks SearchActivity's list and filter. titles reads tv_title from each row the RecyclerView
 * currently has laid out. The first test starts Home with location extras, opens search from its
 * icon, waits for all five services, filters by typing and opens the second match in
 * AddServiceActivity. The other tests start the search screen directly and check that no match
 * empties the list and that an empty box brings all five back.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ixdedex.schimag.schimag.activity.AddServiceActivity;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.activity.SearchActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Home's search icon → SearchActivity lists all, filters as one types → AddServiceActivity. */
public class SearchTest extends AppCase {
    /**
     * Reads only the children laid out now, not the adapter's items, so rows scrolled out of view
     * would be missed.
     */
    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        return out;
    }

    @Test public void searchListsAllThenFiltersAndOpensOne() {
        signedIn(true);
        // Home is started with the extras a location pick would give it: lat, lan, address and
        // pincode, all as strings.
        Intent home = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("lat", "13.04")
                .putExtra("lan", "80.23").putExtra("address", "T Nagar, Chennai").putExtra("pincode", "600017");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        main.findViewById(R.id.iv_search).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        RecyclerView list = search.findViewById(R.id.recyclerview);
        waitFor(() -> titles(list).equals(List.of("Home Cleaning", "Bathroom Cleaning", "AC Repair",
                "Washing Machine Repair", "Haircut")));

        ((EditText) search.findViewById(R.id.tv_search)).setText("repair");
        waitFor(() -> titles(list).equals(List.of("AC Repair", "Washing Machine Repair")));

        // Child 1 is the second match, "Washing Machine Repair"; its ll_layout row takes the
        // click.
        list.getChildAt(1).findViewById(R.id.ll_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AddServiceActivity service = next(search, AddServiceActivity.class);
        assertEquals("Washing Machine Repair", service.title.getText().toString());
        // The service's types load after the screen opens, so the test waits for the single child
        // view before reading its text.
        waitFor(() -> service.serviceTypeFlexLayout.getChildCount() == 1);
        assertEquals("Washing Machine Check-up", ((TextView) service.serviceTypeFlexLayout.getChildAt(0)).getText().toString());
    }

    /** Opens the search screen once the full list is shown. */
    private static SearchActivity openWithFullList() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor(() -> titles(search.recyclerView).size() == 5);
        return search;
    }

    @Test public void noMatchClearsTheOldRows() {
        SearchActivity search = openWithFullList();
        // searchBox, recyclerView and empty are fields of SearchActivity that the tests reach
        // directly.
        search.searchBox.setText("repair");
        waitFor(() -> titles(search.recyclerView).size() == 2);
        search.searchBox.setText("zzz");
        // With no match, the empty view must show and the two rows left from "repair" must be
        // removed, not kept.
        waitFor(() -> search.empty.getVisibility() == View.VISIBLE);
        waitFor(() -> search.recyclerView.getChildCount() == 0);
    }

    @Test public void clearedBoxListsAllAgain() {
        SearchActivity search = openWithFullList();
        search.searchBox.setText("hair");
        waitFor(() -> titles(search.recyclerView).equals(List.of("Haircut")));
        // Clearing the box must list all five services again rather than none.
        search.searchBox.setText("");
        waitFor(() -> titles(search.recyclerView).size() == 5);
    }
}
