/*
 * Exercises the service page of the AC Repair subcategory. Each case opens it through open(), then
 * clicks service chips, the page's plus and minus, a cart row's plus or Next. It then checks the
 * page's labels against the cart rows in server.state(). The count label reads the quantity
 * followed by the chosen service's name. The cases wait on that label with shows() before reading
 * anything that depends on a finished cart update.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixdedex.schimag.schimag.activity.AddServiceActivity;
import com.ixdedex.schimag.schimag.activity.CartActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The service page of a subcategory — chips, plus/minus on the cart, one service a subcategory, Next. */
public class ServicePageTest extends AppCase {
    /** Opens AC Repair (services AC Service ₹500, AC Gas Refill ₹2000) as ServiceListFragment does. */
    private AddServiceActivity open() {
        signedIn(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddServiceActivity.class)
                .putExtra("data", "{\"id\":\"3\",\"name\":\"AC Repair\",\"icon\":\"\"}").putExtra("pincode", "600017");
        AddServiceActivity page = Robolectric.buildActivity(AddServiceActivity.class, intent).setup().get();
        // Waits for both service chips; without this, getChildAt(1) in the cases could still be
        // null.
        waitFor(() -> page.serviceTypeFlexLayout.getChildCount() == 2);
        return page;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private JsonArray cart() {
        // The server's live cart array, read again on each call so it reflects the latest request.
        return server.state().getAsJsonArray("cart");
    }

    private static void shows(AddServiceActivity page, String count) {
        // Waits on the label instead of reading it once, since the label does not change on the
        // click itself.
        waitFor(() -> count.equals(page.currentCount.getText().toString()));
    }

    @Test public void plusAndMinusChangeTheCartAndNextOpensIt() {
        AddServiceActivity page = open();
        assertEquals("AC Gas Refill", ((TextView) page.serviceTypeFlexLayout.getChildAt(1)).getText().toString());
        assertEquals("0 AC Service", page.currentCount.getText().toString());

        page.currentPlus.performClick();
        shows(page, "1 AC Service");
        // The cart row's own plus adds to the same service as the page's plus, taking AC Service
        // from 1 to 2.
        page.cartItemLayout.getChildAt(0).findViewById(R.id.iv_plus).performClick();  // the cart row's plus
        shows(page, "2 AC Service");
        JsonObject line = cart().get(0).getAsJsonObject();
        // Service id 4 is the row of AC Service, the first chip.
        assertEquals("4", line.get("serviceid").getAsString());
        assertEquals(2, line.get("qty").getAsInt());
        View row = page.cartItemLayout.getChildAt(0);
        assertEquals("AC Service", text(row, R.id.tv_title));
        assertEquals("2", text(row, R.id.tv_count));
        // 2 × ₹500 gives ₹ 1000; with one row, the payable total is the same.
        assertEquals("₹ 1000", text(row, R.id.tv_total));
        assertEquals("₹ 1000", page.totalPayble.getText().toString());

        page.currentMinus.performClick();
        // Minus takes one off: 2 becomes 1, and the total falls to 1 × ₹500.
        shows(page, "1 AC Service");
        assertEquals(1, cart().get(0).getAsJsonObject().get("qty").getAsInt());
        assertEquals("₹ 500", page.totalPayble.getText().toString());

        page.nextPage.performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void secondServiceOfTheSameSubcategoryIsRefused() {
        AddServiceActivity page = open();
        page.currentPlus.performClick();
        shows(page, "1 AC Service");
        // Choosing the second chip switches the label to AC Gas Refill, which has no cart row yet,
        // so its count is 0.
        page.serviceTypeFlexLayout.getChildAt(1).performClick();
        assertEquals("0 AC Gas Refill", page.currentCount.getText().toString());

        page.currentPlus.performClick();
        // Runs the main looper so the refusal toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Another service already Added in this category", ShadowToast.getTextOfLatestToast());
        // The refused plus added no row; the only row is still AC Service.
        assertEquals(1, cart().size());
        assertEquals("4", cart().get(0).getAsJsonObject().get("serviceid").getAsString());
    }

    @Test public void chipLastChosenStaysCheckedAfterTheCartRefresh() {
        AddServiceActivity page = open();
        page.serviceTypeFlexLayout.getChildAt(1).performClick();
        page.currentPlus.performClick();
        shows(page, "1 AC Gas Refill");
        // The chip chosen before the first plus must stay selected after the cart reloads, so the
        // second plus again goes to AC Gas Refill and its row reaches 2.
        assertTrue(page.serviceTypeFlexLayout.getChildAt(1).isSelected());
        page.currentPlus.performClick();
        shows(page, "2 AC Gas Refill");
        assertEquals(2, cart().get(0).getAsJsonObject().get("qty").getAsInt());
    }

    @Test public void minusOnAServiceNotInTheCartChangesNothing() {
        AddServiceActivity page = open();
        page.currentPlus.performClick();
        shows(page, "1 AC Service");
        page.serviceTypeFlexLayout.getChildAt(1).performClick();
        page.currentMinus.performClick();
        // No progress dialog on screen means the minus sent no request for a service that has no
        // cart row.
        assertFalse("no request sent", page.getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 AC Gas Refill", page.currentCount.getText().toString());
        assertEquals(1, cart().get(0).getAsJsonObject().get("qty").getAsInt());
    }

    @Test public void nextWithAnEmptyCartIsRefused() {
        AddServiceActivity page = open();
        page.nextPage.performClick();
        // With no cart row, Next is refused at once and starts nothing.
        assertEquals("Add Service to cart", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
