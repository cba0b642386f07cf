/*
 * Shows a form for cancelling one booking, and finds the order id that the cancel request needs.
 * The booking arrives as JSON in the "data" argument, and its service id is used to fetch booking
 * details from the API. The submit button checks the network, the reason, the order id from those
 * details and a non-blank message, and only then calls cancel. Both network calls are queued
 * through Retrofit, show the progress bar while they wait, and skip all UI work once onDestroy has
 * cleared the isVisible flag. A successful cancel shows a full-screen dialog that goes back when
 * its button is pressed.
 */
package com.ixdedex.schimag.schimag.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.MainActivity
import com.ixdedex.schimag.schimag.modal.BookingDetailModel
import com.ixdedex.schimag.schimag.modal.BookingModel
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CancelBookingFragment : Fragment() {
    internal var back: ImageView? = null
    internal var progressBar: ProgressBar? = null
    internal var expertDidntTurn: RadioButton? = null
    internal var alreadyDone: RadioButton? = null
    internal var notAvaibale: RadioButton? = null
    internal var rebooked: RadioButton? = null
    internal var other: RadioButton? = null
    internal var message: EditText? = null
    internal var submit: Button? = null
    internal var radioGroup: RadioGroup? = null
    private var activity: MainActivity? = null
    private var restService: ApiService? = null
    private var bookingModel: BookingModel? = null
    private var bookingServicelist: java.util.ArrayList<BookingDetailModel>? = null
    /**
     * Holds the label text of the checked radio button, and stays null until one is checked. When
     * it equals "OTHER", the typed message replaces it just before sending.
     */
    private var reason: String? = null
    private var orderidS: String? = null

    /**
     * Set to true in onViewCreated and false in onDestroy. The callbacks test it with == true, so
     * both null and false suppress their progress-bar and toast updates.
     */
    private var isVisible: Boolean? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cancel_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        activity = getActivity() as MainActivity?
        restService = (activity?.application as MainApplication).client
        back = view.findViewById<ImageView>(R.id.iv_back)
        progressBar = view.findViewById(R.id.progressbar)
        expertDidntTurn = view.findViewById(R.id.rb_expertdidnt_turn)
        alreadyDone = view.findViewById(R.id.rb_alreadydone)
        notAvaibale = view.findViewById(R.id.rb_notavailable)
        rebooked = view.findViewById(R.id.rb_rebooked)
        other = view.findViewById(R.id.rb_other)
        message = view.findViewById(R.id.et_message)
        submit = view.findViewById(R.id.btn_next)
        radioGroup = view.findViewById(R.id.radiogroup)
        // Maps the checked id to that button's displayed text, so the server receives the label as
        // shown. An id not listed here leaves reason unchanged.
        radioGroup!!.setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.rb_expertdidnt_turn -> reason = expertDidntTurn!!.text.toString()
                R.id.rb_alreadydone -> reason = alreadyDone!!.text.toString()
                R.id.rb_notavailable -> reason = notAvaibale!!.text.toString()
                R.id.rb_rebooked -> reason = rebooked!!.text.toString()
                R.id.rb_other -> reason = other!!.text.toString()
            }
        }
        // With no arguments bundle, no details request is made and orderidS stays null, so submit
        // later reports "Order ID not found".
        val bundle = arguments
        if (bundle != null) {
            val datas = bundle.getString("data")
            if (datas != null) {
                // An anonymous TypeToken subclass captures the generic type that Gson deserialises
                // into.
                val type = object : TypeToken<BookingModel>() {

                }.type
                bookingModel = Gson().fromJson<BookingModel>(datas, type)
            }
            if (NetworkUtil().isNetworkAvailable(activity)) {
                // The details request needs the booking's serviceid, and both bookingModel and
                // serviceid are dereferenced with !!.
                getBookingDetails(bookingModel!!.serviceid!!)
            } else {
                toast("No internet connection")
            }
        }
        back?.setOnClickListener { activity?.onBackPressed() }

        // The checks run in a fixed order: network, then reason, then order id, then message. Only
        // the first failing check produces a toast.
        submit?.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(activity)) {
                if (reason == null) {
                    toast("Select Reason")
                } else {
                    // orderidS is set only by a successful details response, so cancelling waits
                    // until that request has finished; an empty one (no "orderid") is missing too.
                    if (orderidS.isNullOrEmpty()) {
                        toast("Order ID not found")
                    } else {
                        // The message is required for every reason, not just "OTHER".
                        val typedMessage = message?.getText().toString()
                        // The predicate strips every character up to and including a space, so
                        // input made only of spaces or control characters counts as empty.
                        if (typedMessage.trim { it <= ' ' }.isEmpty()) {
                            toast("Enter message")
                        } else {
                            // "OTHER" uses the typed message as the reason
                            if (reason == "OTHER") {
                                // The typed text is used untrimmed, and reason keeps this value
                                // for any later submit.
                                reason = message!!.getText().toString()
                            }
                            cancel(orderidS!!)
                        }
                    }
                }
            } else {
                toast("No internet connection")
            }

        }
    }

    /**
     * Sends the order id, the signed-in user's id and the current reason. Callbacks may arrive
     * after the user leaves the screen, which is why each one checks isVisible first.
     */
    private fun cancel(id: String) {
        try {
            progressBar!!.visibility = View.VISIBLE
            // restService, activity and signedInUser are dereferenced with !!, so a missing one
            // throws here and is caught by the outer catch below.
            val mCall = restService!!.cancelOrder(id, activity!!.signedInUser!!.id, reason)
            mCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        try {
                            if (response.body() != null) {
                                // The Gson JsonObject is turned into its string form and parsed
                                // again as an org.json JSONObject, so that optString can read
                                // fields with "" as the default.
                                val json = JSONObject(response.body()!!.toString())
                                val status = json.optString("status")
                                val message = json.optString("message")
                                // The status is compared case-insensitively with a fixed success
                                // code. Any other status shows the server's message, and an empty
                                // message becomes "No Data found" in toast.
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    success(id)
                                    // The "bookingadded" broadcast is sent only after the success
                                    // dialog has been shown.
                                    val intent = Intent("bookingadded")
                                    activity!!.sendBroadcast(intent)
                                } else {
                                    toast(message)
                                }

                            } else {
                                toast("No data found")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Somthing went wrong")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        toast("Somthing went wrong")

                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progressBar!!.visibility = View.GONE
                toast("Somthing went wrong")

            }
        }

    }

    /**
     * Fills the dialog with the cancelled order id. Pressing its button dismisses the dialog first
     * and then triggers back navigation on the activity.
     */
    fun success(id: String) {
        val dialog = Dialog(activity!!, R.style.BottomDialogs)
        // The view is inflated with a null parent because the dialog becomes its container through
        // setContentView.
        val dialogView = layoutInflater.inflate(R.layout.cancel_order_done, null)
        val tv_orderid = dialogView.findViewById<TextView>(R.id.tv_orderid)
        val next = dialogView.findViewById<Button>(R.id.btn_next)
        next.setOnClickListener {
            dialog.dismiss()
            activity!!.onBackPressed()
        }
        tv_orderid.text = id
        dialog.setContentView(dialogView)
        // Because the dialog is not cancelable, the back key and outside touches cannot close it,
        // so the button is the only way out.
        dialog.setCancelable(false)
        // getWindow can return null, which is why it is checked before the dialog is stretched to
        // fill the screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        dialog.show()

    }


    /**
     * Fetches the booking details. A successful response stores the order id that submit depends
     * on.
     */
    private fun getBookingDetails(serviceId: String) {

        try {
            progressBar!!.visibility = View.VISIBLE
            val mCall = restService!!.bookingDetails(serviceId)
            mCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE

                        try {
                            if (response.body() != null) {
                                val json = JSONObject(response.body()!!.toString())
                                val status = json.optString("status")
                                val message = json.optString("message")
                                if (status.equals("ixdedex01", ignoreCase = true)) {

                                    // bookingServicelist is assigned only when "jobs" is a
                                    // non-empty array. A missing or empty array leaves it at its
                                    // previous value.
                                    val modeljson = json.optJSONArray("jobs")
                                    if (modeljson != null) {
                                        if (modeljson.length() > 0) {
                                            val type = object : TypeToken<ArrayList<BookingDetailModel>>() {

                                            }.type
                                            bookingServicelist = Gson().fromJson<ArrayList<BookingDetailModel>>(modeljson.toString(), type)
                                        }
                                    }
                                    // A response without "orderid" stores "", which the submit
                                    // check treats the same as null.
                                    orderidS = json.optString("orderid")
                                    json.optString("servicename")
                                    json.optString("servicedate")
                                    json.optString("servicetime")
                                    json.optString("totalamount")
                                    json.optString("name")
                                    json.optString("address")
                                    json.optString("customername")
                                    json.optString("customerphone")
                                    json.optString("latitude")
                                    json.optString("longitude")
                                    json.optString("pay_mode")
                                    json.optString("paymentstatus")

                                } else {
                                    // On a non-success status, orderidS keeps whatever value it
                                    // had before this request.
                                    toast(message)
                                }

                            } else {
                                toast("No data found")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Somthing went wrong")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        toast("Somthing went wrong")

                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progressBar!!.visibility = View.GONE
                toast("Somthing went wrong")

            }
        }

    }

    override fun onDestroy() {
        // The flag is cleared before super.onDestroy, so any pending callback that arrives
        // afterwards skips its UI updates.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Replaces empty text with a fallback. For example, a failed status with no "message" key
     * gives optString "", which is shown as "No Data found".
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) {
            mes = "No Data found"
        }
        Toast.makeText(activity, mes, Toast.LENGTH_SHORT).show()
    }
}
