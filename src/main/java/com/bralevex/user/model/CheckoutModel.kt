/*
 * Holds the fields of a checkout as plain mutable properties that Gson reads and writes under the
 * JSON key in each @SerializedName, and Serializable lets it be passed whole; every field is
 * nullable and starts null.
 */
package com.bralevex.user.model

import com.ixdedex.schimag.schimag.modal.AddressModel
import com.ixdedex.schimag.schimag.modal.CartModel
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CheckoutModel : Serializable {
    @SerializedName("service_date")
    var service_date: String? = null

    @SerializedName("service_start_time")
    var service_start_time: String? = null

    @SerializedName("placeorder")
    var placeorder: ArrayList<CartModel>? = null

    @SerializedName("address")
    var address:  AddressModel? = null

    @SerializedName("paymentstatus")
    var paymentstatus: String? = null

    /**
     * The amount is kept as text, so any arithmetic on it needs a conversion first.
     */
    @SerializedName("finalamount")
    var finalamount: String? = null
}
