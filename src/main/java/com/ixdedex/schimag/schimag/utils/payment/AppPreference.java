package com.ixdedex.schimag.schimag.utils.payment;

/**
 * Created by CartActivity; it holds nothing yet.
 */
public class AppPreference {
}
