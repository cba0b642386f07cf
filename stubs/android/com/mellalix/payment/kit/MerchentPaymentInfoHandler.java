/*
 * Stand-in for the payment gateway's SDK (billing, not served here). Keeps the merchant's payment
 * data (the extras CartActivity puts in PWECouponsActivity's intent) in the context's
 * SharedPreferences, where PWEProcessPaymentFragment reads it back. The stand-in shows no choice of
 * card, bank or coupon, so those selections are empty.
 */
package com.mellalix.payment.kit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MerchentPaymentInfoHandler {

    private final SharedPreferences prefs;

    public MerchentPaymentInfoHandler(Context context) {
        prefs = context.getSharedPreferences("pwe_payment_info", Context.MODE_PRIVATE);
    }

    /** Replaces the stored payment data with the merchant's extras, each kept as a string. */
    public void setPaymentInfo(Bundle extras) {
        SharedPreferences.Editor editor = prefs.edit().clear();
        if (extras != null) {
            for (String key : extras.keySet()) {
                editor.putString(key, String.valueOf(extras.get(key)));
            }
        }
        editor.apply();
    }

    /** The intent's "pay_mode": "test" or "production". */
    public String getPaymentMode() { return prefs.getString("pay_mode", ""); }

    public void setPweLastTransactionStatus(String status) { prefs.edit().putString("last_trxn_status", status).apply(); }
    public void setIsTxnSessionExpire(boolean expired) { prefs.edit().putBoolean("txn_session_expire", expired).apply(); }
    public void setAppSwipeFlag(boolean flag) { prefs.edit().putBoolean("app_swipe_flag", flag).apply(); }

    public String getMerchantAccessKey() { return ""; }
    public String getSelectedCouponIdList() { return ""; }
    public String getSelectedPaymentOption() { return ""; }
    public String getSelectedBankName() { return ""; }
    public String getSelectedCardNumber() { return ""; }
    public String getSelectedNameOnCard() { return ""; }
    public String getSelectedCardType() { return ""; }
    public String getSelectedExpDate() { return ""; }
    public String getNoCVVFlag() { return "off"; }
    public String getSelectedSavedCardFlag() { return ""; }
    public String getSelectedCardID() { return ""; }
    public String getSelectedSavedCardCvv() { return ""; }
    public String getSelectedOtherBankName() { return ""; }
    public String getSelectedCVVString() { return ""; }
    public String getSelectedEMIDict() { return ""; }
    public String getSelectedbankCode() { return ""; }
    public String getAppliedDiscountCouponCode() { return ""; }
    public String getPWEEnachAccountNumber() { return ""; }
    public String getPWEEnachAccountHolderName() { return ""; }
    public String getPWEEnachAccountType() { return ""; }
}
