/*
 * Drives MainActivity's Bookings tab against the JSON state of the server that AppCase starts.
 * detail() seeds one pending order, signs in, opens the list and then the booking's page, and
 * cancelScreen() goes on from that page to the cancel form. Each test checks the stored order's
 * status afterwards, which shows whether a cancellation reached the server. detail() also sets the
 * fields main and rows that later steps read, so it must run before anything else.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.fragment.BookingDetailFragment;
import com.ixdedex.schimag.schimag.fragment.CancelBookingFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The Bookings tab lists the orders; a booking's page shows it and cancels it with a reason. */
public class BookingsTest extends AppCase {
    private MainActivity main;
    private RecyclerView rows;

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper so pending fragment transactions commit, then returns the view of the
     * fragment now in framlayout. requireView throws if that fragment has no view yet.
     */
    private View top() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.framlayout).requireView();
    }

    /** A pending order of the seed user in the server's state, then Bookings tab → the row → its page. */
    private View detail() {
        // The order is added before the activity is built, so the list's first load already sees
        // it. Gson's parseString reads leniently, which is why single quotes and unquoted keys are
        // accepted here.
        server.state().getAsJsonArray("orders").add(JsonParser.parseString("{id:'1',custid:'1',status:'pending',"
                + "service_date:'2030-01-10',service_time:'10:00 AM',offertotal:'400.00',"
                + "items:[{service:'Bathroom Scrub',price:'400.00'}]}"));
        signedIn(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_bookings).performClick();
        View list = top();
        rows = list.findViewById(R.id.recyclerview);
        // The rows come from an asynchronous request, so the test waits for exactly one child
        // instead of asserting right after the tab click.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Bathroom Scrub", text(rows.getChildAt(0), R.id.tv_title));
        assertEquals("ORDER NO: 1", text(rows.getChildAt(0), R.id.tv_bookingid));
        assertEquals("pending", text(rows.getChildAt(0), R.id.tv_status));
        rows.getChildAt(0).performClick();
        View page = top();
        assertEquals(BookingDetailFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.framlayout).getClass());
        // Only the suffix is compared, so whatever text comes before the amount is not checked.
        waitFor(() -> text(page, R.id.total_amount).endsWith(" 400.00"));
        return page;
    }

    /** The page's cancel button → CancelBookingFragment, once orderdetails.php has answered it. */
    private View cancelScreen(View page) {
        page.findViewById(R.id.btn_next).performClick();
        View cancel = top();
        assertEquals(CancelBookingFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.framlayout).getClass());
        // The progress bar becoming GONE marks the end of the orderdetails.php reply. Acting on
        // the form before then would race that load.
        waitFor(() -> cancel.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return cancel;
    }

    private JsonObject order() {
        return server.state().getAsJsonArray("orders").get(0).getAsJsonObject();
    }

    @Test public void bookingIsShownAndCancelledWithAReason() {
        View page = detail();
        assertEquals("pending", text(page, R.id.tv_status));
        ViewGroup services = page.findViewById(R.id.ll_services);
        assertEquals(1, services.getChildCount());
        assertEquals("Bathroom Scrub", text(services.getChildAt(0), R.id.tv_title));

        View cancel = cancelScreen(page);
        // The cancel_reason asserted later is the text tied to this button, not the typed message,
        // so changing the button changes the stored reason.
        cancel.findViewById(R.id.rb_notavailable).performClick();
        ((TextView) cancel.findViewById(R.id.et_message)).setText("Away that day");
        cancel.findViewById(R.id.btn_next).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) done.findViewById(R.id.tv_orderid)).getText().toString());
        assertEquals("cancelled", order().get("status").getAsString());
        assertEquals("I am not available at that time", order().get("cancel_reason").getAsString());

        // rows still points at the list view built in detail(). Waiting on it shows that the list
        // picked up the cancelled status while the booking page stays on top.
        done.findViewById(R.id.btn_next).performClick();
        waitFor(() -> rows.getChildCount() == 1 && "cancelled".equals(text(rows.getChildAt(0), R.id.tv_status)));
        assertEquals(BookingDetailFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.framlayout).getClass());
    }

    /**
     * Only the message is filled in, so the form has to refuse for lack of a reason, and the
     * stored order must still be pending.
     */
    @Test public void submitWithoutAReasonIsRefused() {
        View cancel = cancelScreen(detail());
        ((TextView) cancel.findViewById(R.id.et_message)).setText("Away that day");
        cancel.findViewById(R.id.btn_next).performClick();
        waitForToast("Select Reason");
        assertEquals("pending", order().get("status").getAsString());
    }

    /**
     * The reason is chosen but the message is left empty, which gives a different toast; the order
     * must again stay pending.
     */
    @Test public void submitWithoutAMessageIsRefused() {
        View cancel = cancelScreen(detail());
        cancel.findViewById(R.id.rb_rebooked).performClick();
        cancel.findViewById(R.id.btn_next).performClick();
        waitForToast("Enter message");
        assertEquals("pending", order().get("status").getAsString());
    }
}
