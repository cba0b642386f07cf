/*
 * Walks CartActivity through its pages (address, date and time, payment, completed) against the
 * test server. Each test checks the screen and also what the server stored in its cart, orders,
 * addresses and users arrays. openCart puts one service in the cart through the app's own client
 * and opens the activity once the addresses are listed. toPayment goes on from there, picking the
 * first address and the 10:00 slot, and stops on the payment page. Most tests start from one of
 * these two helpers, and stored() reads the server arrays to confirm effects that do not show on
 * screen.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixdedex.schimag.schimag.activity.AddAddressActivity;
import com.ixdedex.schimag.schimag.activity.CartActivity;
import com.ixdedex.schimag.schimag.activity.EditAddressActivity;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.activity.SetMapLocationActivity;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Checkout from CartActivity's address page to the COMPLETED page, and its rules. */
public class CheckoutTest extends AppCase {
    /**
     * The prefix the cart puts before amounts; expected texts are built as RS plus the number, for
     * example RS + "1500".
     */
    static final String RS = "\u20b9 ";

    /** A cart holding one service (put by the app's client as the service page's plus does), then CartActivity
     *  as the service page's Next opens it, once its address list has loaded. */
    static CartActivity openCart(String serviceId) throws IOException {
        signedIn(true);
        ((MainApplication) RuntimeEnvironment.getApplication()).getClient().addToCart(serviceId, "1", "1").execute();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // The null check covers findViewById returning null before the address page's layout is in
        // place.
        waitFor(() -> rows(cart) != null && rows(cart).getChildCount() > 0);
        return cart;
    }

    /** The seed address picked, 10:00 today, then the payment page once the wallet balance is shown. */
    static CartActivity toPayment(String serviceId) throws IOException {
        CartActivity cart = openCart(serviceId);
        // The first row is the seed address; it must be selected before btn_address_next,
        // otherwise the page refuses, as nextWithNoAddressChosenAsksForOne shows.
        click(rows(cart).getChildAt(0));
        click(cart.findViewById(R.id.btn_address_next));
        click(cart.findViewById(R.id.rb_time_10));
        click(cart.findViewById(R.id.btn_datetime_next));
        // A wallet balance of 1000 on rb_wallet marks the payment page's wallet request as
        // answered.
        waitFor(() -> text(cart, R.id.rb_wallet).contains("1000"));
        return cart;
    }

    static LinearLayout rows(Activity a) { return a.findViewById(R.id.ll_address); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Idling after each click runs the work the click posted, so the next step sees the updated
     * page.
     */
    static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JsonArray stored(AppCase c, String name) { return c.server.state().getAsJsonArray(name); }

    /** Hands what the address screen finished with back to the cart, as the system would. */
    private static void returnTo(CartActivity cart, Intent request, Activity done) {
        waitFor(done::isFinishing);
        shadowOf(cart).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    @Test public void payLaterPlacesTheOrderAndShowsIt() throws Exception {
        CartActivity cart = toPayment("1");
        assertEquals("PAYMENT", text(cart, R.id.tv_textview));
        View item = ((LinearLayout) cart.findViewById(R.id.ll_services)).getChildAt(0);
        assertEquals("1 BHK Deep Cleaning", ((TextView) item.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("12,\n Gandhi Street,\n T Nagar", text(cart, R.id.tv_address));
        String when = text(cart, R.id.tv_datetime);
        // The slot is on today's date, so only its format is checked, and the string is kept to
        // compare with the completed page and the stored order.
        assertTrue(when, when.matches("\\d{4}-\\d\\d-\\d\\d 10:00"));

        click(cart.findViewById(R.id.rb_cash));
        click(cart.findViewById(R.id.btn_next));
        // ORDER NO: 1 appears because this is the first order in the server state; waiting on it
        // marks the order reply as handled.
        waitFor(() -> text(cart, R.id.tv_order_id).equals("ORDER NO: 1"));
        assertEquals("COMPLETED", text(cart, R.id.tv_textview));
        assertEquals(when, text(cart, R.id.tv_order_datetime));
        assertEquals("12, Gandhi Street, T Nagar", text(cart, R.id.tv_order_address));
        // 1500 is the cart total for service 1 with no promo code.
        assertEquals("Total: " + RS + "1500", text(cart, R.id.tv_order_total));
        JsonObject order = stored(this, "orders").get(0).getAsJsonObject();
        assertEquals("paylater", order.get("pay_mode").getAsString());
        // The stored date and time, joined by a space, must equal the text chosen on the date and
        // time page.
        assertEquals(when, order.get("service_date").getAsString() + " " + order.get("service_time").getAsString());
        // Placing the order empties the server-side cart.
        assertEquals(0, stored(this, "cart").size());

        click(cart.findViewById(R.id.btn_done));
        // Done opens MainActivity again, carrying the saved location text as the address extra.
        Intent home = shadowOf(cart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("T Nagar, Chennai", home.getStringExtra("address"));
    }

    @Test public void screenTurnedOnTheAddressPageThenPaymentPageOpens() throws Exception {
        signedIn(true);
        ((MainApplication) RuntimeEnvironment.getApplication()).getClient().addToCart("1", "1", "1").execute();
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class).setup();
        waitFor(() -> rows(controller.get()) != null && rows(controller.get()).getChildCount() > 0);
        // recreate() destroys the activity and builds a new instance, which loads the addresses
        // again, so the test waits for the rows a second time.
        CartActivity cart = controller.recreate().get();
        waitFor(() -> rows(cart) != null && rows(cart).getChildCount() > 0);
        click(rows(cart).getChildAt(0));
        click(cart.findViewById(R.id.btn_address_next));
        click(cart.findViewById(R.id.rb_time_10));
        click(cart.findViewById(R.id.btn_datetime_next));
        assertEquals("PAYMENT", text(cart, R.id.tv_textview));
        // The payment page opened after recreation must still show the full total of 1500.
        assertEquals(RS + "1500", text(cart, R.id.total_offered_amount));
    }

    @Test public void nextWithNoAddressChosenAsksForOne() throws Exception {
        CartActivity cart = openCart("1");
        click(cart.findViewById(R.id.btn_address_next));
        assertEquals("Select Address", ShadowToast.getTextOfLatestToast());
        // The title shows the page did not advance after the toast.
        assertEquals("SCHEDULE PICKUP", text(cart, R.id.tv_textview));
    }

    @Test public void addedAddressIsStoredAndListed() throws Exception {
        CartActivity cart = openCart("1");
        click(cart.findViewById(R.id.btn_add_address));
        // This request intent is kept and later passed to returnTo, so the result is matched to
        // the request that started the child.
        Intent request = shadowOf(cart).getNextStartedActivity();
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class, request).setup().get();
        click(add.findViewById(R.id.rb_office));
        ((EditText) add.findViewById(R.id.et_address)).setText("7");
        ((EditText) add.findViewById(R.id.et_street)).setText("Nehru Road");
        click(add.findViewById(R.id.tv_location));
        Intent map = shadowOf(add).getNextStartedActivity();
        assertEquals(SetMapLocationActivity.class.getName(), map.getComponent().getClassName());
        // The map page's result supplies the coordinates, the area text and the pincode; the
        // stored address's area and latitude come from it, as the assertions below check.
        shadowOf(add).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("lat", "13.0012")
                .putExtra("lan", "80.2565").putExtra("address", "Adyar, Chennai").putExtra("pincode", "600020"));
        click(add.findViewById(R.id.btn_next));
        returnTo(cart, request, add);

        // The new address is added after the seed address, which puts it at index 1.
        waitFor(() -> rows(cart).getChildCount() == 2);
        assertEquals("Office", ((TextView) rows(cart).getChildAt(1).findViewById(R.id.tv_address_name)).getText().toString());
        JsonObject address = stored(this, "addresses").get(1).getAsJsonObject();
        assertEquals("Nehru Road", address.get("street").getAsString());
        assertEquals("Adyar, Chennai", address.get("area").getAsString());
        assertEquals("13.0012", address.get("latitude").getAsString());
    }

    @Test public void editedAddressIsStoredAndListed() throws Exception {
        CartActivity cart = openCart("1");
        click(rows(cart).getChildAt(0).findViewById(R.id.tv_edit));
        Intent request = shadowOf(cart).getNextStartedActivity();
        EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class, request).setup().get();
        assertEquals("Gandhi Street", ((EditText) edit.findViewById(R.id.et_street)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_street)).setText("Anna Salai");
        click(edit.findViewById(R.id.btn_next));
        returnTo(cart, request, edit);

        waitFor(() -> ((TextView) rows(cart).getChildAt(0).findViewById(R.id.tv_address_lines)).getText().toString().contains("Anna Salai"));
        assertEquals("Anna Salai", stored(this, "addresses").get(0).getAsJsonObject().get("street").getAsString());
        // A size of 1 shows the edit replaced the seed address instead of adding a second one.
        assertEquals(1, stored(this, "addresses").size());
    }

    @Test public void unknownPromoCodeShowsTheServersMessage() throws Exception {
        CartActivity cart = toPayment("1");
        ((EditText) cart.findViewById(R.id.et_promo)).setText("BOGUS");
        click(cart.findViewById(R.id.btn_applypromo));
        waitForToast("Invalid coupon code");
        // A refused code leaves the total at 1500.
        assertEquals(RS + "1500", text(cart, R.id.total_offered_amount));
    }

    @Test public void promoCodeLowersTheTotalTheOrderUses() throws Exception {
        CartActivity cart = toPayment("1");
        ((EditText) cart.findViewById(R.id.et_promo)).setText("FIRST10");
        click(cart.findViewById(R.id.btn_applypromo));
        // FIRST10 brings 1500 down to 1350, that is 150 less.
        waitFor(() -> text(cart, R.id.total_offered_amount).equals(RS + "1350"));
        // total_amount is expected to become visible once a discount applies.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.total_amount).getVisibility());

        click(cart.findViewById(R.id.rb_cash));
        click(cart.findViewById(R.id.btn_next));
        waitFor(() -> text(cart, R.id.tv_order_offer_total).equals("Offer total: " + RS + "1350"));
        // The order stores the discounted amount as offertotal.
        assertEquals("1350", stored(this, "orders").get(0).getAsJsonObject().get("offertotal").getAsString());
    }

    @Test public void secondPromoWorksFromTheCartTotal() throws Exception {
        CartActivity cart = toPayment("1");
        ((EditText) cart.findViewById(R.id.et_promo)).setText("FIRST10");
        click(cart.findViewById(R.id.btn_applypromo));
        waitFor(() -> text(cart, R.id.total_offered_amount).equals(RS + "1350"));
        // Applying the same code again must work from the cart total of 1500, not from the 1350
        // already shown, so the result stays 1350.
        click(cart.findViewById(R.id.btn_applypromo));
        // The progress dialog stays up while the promo request runs; waiting for it to close shows
        // the second reply was handled.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(RS + "1350", text(cart, R.id.total_offered_amount));
        // checkoutModel's final amount is the figure the order uses, so it has to agree with the
        // screen.
        assertEquals("1350", cart.checkoutModel.getFinalamount());
    }

    @Test public void walletSmallerThanTheTotalIsRefused() throws Exception {
        CartActivity cart = toPayment("1");
        click(cart.findViewById(R.id.rb_wallet));
        click(cart.findViewById(R.id.btn_next));
        // The total of 1500 is above the wallet's 1000, so the order is refused. No order is
        // stored and the balance stays 1000.
        assertEquals("Wallet amount Less", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(this, "orders").size());
        assertEquals(1000, stored(this, "users").get(0).getAsJsonObject().get("wallet_amount").getAsInt());
    }

    @Test public void walletCoveringTheTotalPaysTheOrder() throws Exception {
        // Service 4 costs 500 (the wallet falls from 1000 to 500), so the wallet covers it.
        CartActivity cart = toPayment("4");
        click(cart.findViewById(R.id.rb_wallet));
        click(cart.findViewById(R.id.btn_next));
        waitFor(() -> text(cart, R.id.tv_order_id).equals("ORDER NO: 1"));
        assertEquals(500, stored(this, "users").get(0).getAsJsonObject().get("wallet_amount").getAsInt());
        assertEquals("Wallet", stored(this, "orders").get(0).getAsJsonObject().get("pay_mode").getAsString());
    }
}
