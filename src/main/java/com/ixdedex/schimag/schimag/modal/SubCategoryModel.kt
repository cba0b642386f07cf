package com.ixdedex.schimag.schimag.modal

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A subcategory of a category; its services are what AddServiceActivity offers.
 */
class SubCategoryModel : Serializable{
    /**
     * Serializable so it can travel in an Intent extra; absent keys leave fields null.
     */
    @SerializedName("id")
    var id:String?=null
    @SerializedName("name")
    var name:String?=null

    @SerializedName("icon")
    var icon:String?=null
}
