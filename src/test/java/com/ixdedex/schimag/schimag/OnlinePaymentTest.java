/*
 * Tests the pay-online branch of checkout. CheckoutTest.toPayment brings a cart to its payment
 * page, and payOnline chooses online, checks the request the cart starts and builds
 * PWECouponsActivity from it. answer hands the billing screen's finish result back to the cart.
 * The field request links payOnline and answer, so payOnline must run first. The tests cover
 * backing out unpaid, the WebView's limits, and a success reported through the JavaScript bridge,
 * checked through dialogs, stored orders and the cart.
 */
package com.ixdedex.schimag.schimag;

import static com.ixdedex.schimag.schimag.CheckoutTest.click;
import static com.ixdedex.schimag.schimag.CheckoutTest.stored;
import static com.ixdedex.schimag.schimag.CheckoutTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.ixdedex.schimag.schimag.activity.CartActivity;
import com.mellalix.payment.kit.PWECouponsActivity;
import com.mellalix.payment.kit.PWEProcessPaymentFragment;
import datamodels.PWEStaticDataModel;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** "Pay online" on the payment page goes through the billing stand-in, PWECouponsActivity. */
public class OnlinePaymentTest extends AppCase {
    /**
     * Set by payOnline. answer replays its intent, because receiveResult matches a result to its
     * request by that intent.
     */
    private IntentForResult request;

    /** Pay online on the payment page of a 1500 cart: the billing screen CartActivity starts for result 100. */
    private PWECouponsActivity payOnline(CartActivity cart) {
        click(cart.findViewById(R.id.rb_online));
        click(cart.findViewById(R.id.btn_next));
        // The cart must start the billing screen for result with code 100 and an "amount" extra of
        // 1500.0; the double compare uses a zero delta, so the value must be exact.
        request = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(PWECouponsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(100, request.requestCode);
        assertEquals(1500.0, request.intent.getDoubleExtra("amount", 0), 0);
        return Robolectric.buildActivity(PWECouponsActivity.class, request.intent).setup().get();
    }

    /** Hands what the billing screen finished with back to the cart, as the system would. */
    private void answer(CartActivity cart, Activity billing) {
        // The billing screen must have finished before its result code and intent are read.
        assertTrue(billing.isFinishing());
        shadowOf(cart).receiveResult(request.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
    }

    @Test public void unpaidShowsPaymentFailedAndPlacesNoOrder() throws Exception {
        CartActivity cart = CheckoutTest.toPayment("1");
        PWECouponsActivity billing = payOnline(cart);
        // Backing out without paying finishes the billing screen; the cart must read that result
        // as a failure.
        billing.onBackPressed();
        answer(cart, billing);

        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment Failed, if any amount deducted contact customer support", shadowOf(failed).getMessage().toString());
        // A failed payment stores no order, leaves the single cart item and keeps the PAYMENT
        // title on screen.
        assertEquals(0, stored(this, "orders").size());
        assertEquals(1, stored(this, "cart").size());
        assertEquals("PAYMENT", text(cart, R.id.tv_textview));
    }

    @Test public void paymentPageStaysOnTheGatewayWithNoMixedContent() throws Exception {
        WebView page = payOnline(CheckoutTest.toPayment("1")).findViewById(R.id.webview_process_payment);
        // Content over http must never load inside the page. A true from shouldOverrideUrlLoading
        // means the WebView will not load that URL itself, so other hosts are kept out while the
        // gateway's own redirect gets false and loads.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/pay"));
        assertFalse(client.shouldOverrideUrlLoading(page, PWEStaticDataModel.REST_BASE_URL + "/webservice/redirect"));
    }

    @Test public void paymentReportedThroughTheBridgePlacesTheOrder() throws Exception {
        CartActivity cart = CheckoutTest.toPayment("1");
        PWECouponsActivity billing = payOnline(cart);
        WebView page = billing.findViewById(R.id.webview_process_payment);
        // The object registered on the page as PwePayStatus is the bridge the page's script calls.
        // Calling onResponse directly plays that call with a success JSON.
        PWEProcessPaymentFragment.PWEPaymentStatus bridge =
                (PWEProcessPaymentFragment.PWEPaymentStatus) shadowOf(page).getJavascriptInterface("PwePayStatus");
        bridge.onResponse("{\"flag\":\"0\",\"status\":\"success\"}");
        // The bridge call alone must set RESULT_OK on the billing screen, before anything is
        // handed back to the cart.
        assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
        answer(cart, billing);

        // The order is placed later, so the test waits for order number 1. Then it checks that the
        // stored order is marked online and paid and that the cart is emptied.
        waitFor(() -> text(cart, R.id.tv_order_id).equals("ORDER NO: 1"));
        assertEquals("online", stored(this, "orders").get(0).getAsJsonObject().get("pay_mode").getAsString());
        assertEquals("paid", stored(this, "orders").get(0).getAsJsonObject().get("paymentstatus").getAsString());
        assertEquals(0, stored(this, "cart").size());
    }
}
