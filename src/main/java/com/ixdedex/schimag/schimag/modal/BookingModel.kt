/*
 * Holds one booking read by Gson, with each field filled from the JSON key named in its
 * annotation. Every value, the amount included, stays a nullable string, and being Serializable
 * lets the object be passed whole.
 */
package com.ixdedex.schimag.schimag.modal

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class BookingModel : Serializable{
    @SerializedName("servicename")
    var servicename:String?=null
    @SerializedName("servicedate")
    var servicedate:String?=null

    @SerializedName("servicestatus")
    var servicestatus:String?=null

    @SerializedName("servicetime")
    var servicetime:String?=null

    @SerializedName("serviceid")
    var serviceid:String?=null

    @SerializedName("deliverymanid")
    var deliverymanid:String?=null

    @SerializedName("amount")
    var amount:String?=null
}
