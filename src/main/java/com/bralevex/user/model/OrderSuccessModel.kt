/*
 * Gson maps each JSON key named in @SerializedName onto a nullable String that starts null, giving
 * the order's date, time, user name, id, address and two totals as text.
 */
package com.bralevex.user.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class OrderSuccessModel : Serializable {
    @SerializedName("service_date")
    var service_date: String? = null

    @SerializedName("service_time")
    var service_time: String? = null

    @SerializedName("username")
    var username: String? = null

    @SerializedName("orderid")
    var orderid: String? = null

    @SerializedName("service_address")
    var service_address: String? = null

    @SerializedName("total")
    var total: String? = null

    /**
     * Like total, this stays unparsed text.
     */
    @SerializedName("offertotal")
    var offertotal: String? = null
}
