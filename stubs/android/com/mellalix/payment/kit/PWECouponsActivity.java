/*
 * Stand-in for the payment gateway's SDK (billing, not served here). Keeps the merchant's extras
 * for MerchentPaymentInfoHandler, shows PWEProcessPaymentFragment (whose page, having no gateway,
 * answers that the payment failed) and returns "result" and "payment_response" to the caller.
 * Leaving the screen answers unpaid too.
 */
package com.mellalix.payment.kit;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PWECouponsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new MerchentPaymentInfoHandler(this).setPaymentInfo(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PWEProcessPaymentFragment())
                    .commit();
        }
    }

    /** Answers the merchant: result code -1 (RESULT_OK) for a payment, 0 otherwise. */
    public void sendResponseToMerchant(String result, String paymentResponse, int resultCode) {
        Intent data = new Intent();
        data.putExtra("result", result);
        data.putExtra("payment_response", paymentResponse);
        setResult(resultCode, data);
        finish();
    }

    /** Answers the merchant that the payment was refused, with the page's message. */
    public void sendFailedResponseMerchant(String msg, String msgDesc, String result) {
        JSONObject response = new JSONObject();
        try {
            response.put("status", "failure");
            response.put("error", msg);
            response.put("error_desc", msgDesc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant(result, response.toString(), RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        sendFailedResponseMerchant("Payment cancelled", "The payment page was left", "payment_cancelled");
    }
}
