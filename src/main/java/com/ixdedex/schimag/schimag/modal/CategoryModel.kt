package com.ixdedex.schimag.schimag.modal

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A service category of the home grid.
 */
class CategoryModel : Serializable{
    /**
     * Serializable so it can travel in an Intent extra; absent keys stay null.
     */
    @SerializedName("id")
    var id:String?=null
    @SerializedName("name")
    var name:String?=null

    @SerializedName("icon")
    var icon:String?=null
}
