package com.ixdedex.schimag.schimag.modal

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One offer image of get_offers.php's "image" array.
 */
class OfferModel : Serializable{
    @SerializedName("id")
    var id:String?=null
    /**
     * Gson fills this only if the key matches the server's field exactly.
     */
    @SerializedName("sliderimage_url")
    var sliderimage_url:String?=null
}
