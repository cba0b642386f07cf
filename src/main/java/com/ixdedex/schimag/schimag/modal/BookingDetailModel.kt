package com.ixdedex.schimag.schimag.modal

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One service line of an order, from the "jobs" array of orderdetails.php.
 */
class BookingDetailModel : Serializable{
    @SerializedName("service")
    var service:String?=null
    /**
     * The price stays the server's string and is never parsed into a number.
     */
    @SerializedName("price")
    var price:String?=null
}
