/*
 * Holds one cart entry read by Gson from the annotated JSON keys. Quantity and amount stay
 * nullable strings too, so they must be parsed before any arithmetic.
 */
package com.ixdedex.schimag.schimag.modal

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CartModel : Serializable{
    @SerializedName("cartid")
    var cartid:String?=null
    @SerializedName("service_name")
    var service_name:String?=null

    @SerializedName("qty")
    var qty:String?=null

    @SerializedName("serviceid")
    var serviceid:String?=null

    @SerializedName("amount")
    var amount:String?=null

    @SerializedName("sub_category_id")
    var sub_category_id:String?=null
}
