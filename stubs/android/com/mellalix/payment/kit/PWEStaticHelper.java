/*
 * Stand-in for the payment gateway's SDK (billing, not served here): the transaction status that
 * PWEProcessPaymentFragment keeps while the payment page is open.
 */
package com.mellalix.payment.kit;

public class PWEStaticHelper {
    public static String PWE_CURRENT_TRXN_STATUS = "";
}
