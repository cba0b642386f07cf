/*
 * Describes a slider entry read by Gson, pairing an image name and URL with a deep link. Keys
 * absent from the JSON leave null.
 */
package com.ixdedex.schimag.schimag.modal

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class NewServiceModel: Serializable {

    @SerializedName("id")
    var id:String?=null
    @SerializedName("imagename")
    var imagename:String?=null

    @SerializedName("sliderimage_url")
    var sliderimage_url:String?=null

    @SerializedName("deeplink")
    var deeplink:String?=null
}
