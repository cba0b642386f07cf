/*
 * Stand-in for the payment gateway's SDK (billing, not served here): the constants that
 * PWEProcessPaymentFragment reads. The gateway's address points at this machine, where no
 * gateway answers.
 */
package datamodels;

public class PWEStaticDataModel {
    public static final String REST_BASE_URL = "http://127.0.0.1";
    public static final String REST_BASE_URL_TEST = "http://127.0.0.1";
    public static final String ERROR_DESC_STR = "Payment could not be completed";
}
