/*
 * Holds one service read by Gson, with its amount, images and group, category and sub-category ids
 * all kept as nullable strings. A key missing from the JSON leaves that field null.
 */
package com.ixdedex.schimag.schimag.modal

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ServiceModel : Serializable{
    @SerializedName("id")
    var id:String?=null
    @SerializedName("service_name")
    var service_name:String?=null

    @SerializedName("image")
    var image:String?=null

    @SerializedName("amount")
    var amount:String?=null
    @SerializedName("group_id")
    var group_id:String?=null

    @SerializedName("category_id")
    var category_id:String?=null

    @SerializedName("sub_category_id")
    var sub_category_id:String?=null

    @SerializedName("procedures")
    var procedures:String?=null

    @SerializedName("remove")
    var remove:String?=null

    /**
     * Because the order number is a string, sorting on it without parsing compares text, e.g. "10"
     * before "9".
     */
    @SerializedName("order_num")
    var order_num:String?=null

    @SerializedName("inclusion_exclusion")
    var inclusion_exclusion:String?=null

    @SerializedName("image_web")
    var image_web:String?=null


}
