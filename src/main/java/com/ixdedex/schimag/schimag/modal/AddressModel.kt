/*
 * Gson fills these nullable String fields from the JSON keys named in @SerializedName, and a
 * missing key leaves the field null. Being Serializable lets an address ride in an Intent extra to
 * EditAddressActivity.
 */
package com.ixdedex.schimag.schimag.modal

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One saved address of the user, as view_address.php lists it.
 */
class AddressModel : Serializable{
    /**
     * The address list matches addresses by this id when it keeps a selection across reloads.
     */
    @SerializedName("id")
    var id:String?=null
    @SerializedName("address_name")
    var address_name:String?=null

    @SerializedName("name")
    var name:String?=null

    @SerializedName("door_no")
    var door_no:String?=null

    @SerializedName("street")
    var street:String?=null

    @SerializedName("area")
    var area:String?=null

    @SerializedName("landmark")
    var landmark:String?=null

    /**
     * Coordinates stay as text; nothing here parses them.
     */
    @SerializedName("latitude")
    var latitude:String?=null

    @SerializedName("longitude")
    var longitude:String?=null
}
