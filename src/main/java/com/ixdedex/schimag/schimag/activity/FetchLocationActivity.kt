/*
 * Runs a pick-and-check loop: onCreate opens the picker, onActivityResult stores the returned lat,
 * lan, address and pincode, and checkPincode asks the server about that pincode. A modal progress
 * dialog covers the request. Every refusal, failure, cancelled pick or missing network shows
 * btn_pick again, so the user can restart the loop. The isVisible flag is cleared in onDestroy and
 * stops late callbacks from touching a destroyed screen.
 */
package com.ixdedex.schimag.schimag.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.GlobalData
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.google.gson.JsonObject

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Gets a place through SetMapLocationActivity and keeps it when the server serves its pincode:
// saves the pincode id and the location, then opens MainActivity.
class FetchLocationActivity : AppCompatActivity() {
    private var restService: ApiService? = null
    /**
     * Null before onCreate, true while the activity lives and false from onDestroy; callbacks act
     * only when it is true.
     */
    private var isVisible: Boolean? = null
    /**
     * Built once from R.layout.progressdialog and reused for every request, so setDialog only has
     * to show or dismiss it.
     */
    private var dialog: AlertDialog? = null

    internal var addressText: TextView? = null
    internal var pickAgain: Button? = null

    /**
     * The last place the picker returned, kept so that a successful check can save it and pass it
     * on unchanged.
     */
    private var lat: String? = null
    private var lan: String? = null
    private var address: String? = null
    private var pincode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fetch_location)
        isVisible = true
        restService = (application as MainApplication).client
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = dialogBuilder.create()

        addressText = findViewById(R.id.tv_address)
        pickAgain = findViewById(R.id.btn_pick)
        pickAgain?.setOnClickListener { pick() }
        // Only a fresh start opens the picker at once, so re-creating the activity does not start
        // a second picker.
        if (savedInstanceState == null) pick()
    }

    private fun pick() {
        // Hidden while the picker is open; each failure path below makes it visible again.
        pickAgain?.visibility = View.GONE
        // Request code 101 must match the check in onActivityResult, or the result is ignored.
        startActivityForResult(Intent(baseContext, SetMapLocationActivity::class.java), 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are left to the superclass call above.
        if (requestCode != 101) return
        if (resultCode == RESULT_OK && data != null) {
            lat = data.getStringExtra("lat")
            lan = data.getStringExtra("lan")
            address = data.getStringExtra("address")
            pincode = data.getStringExtra("pincode")
            addressText?.text = address
            // The address is shown even when offline, but nothing is saved until the server
            // accepts the pincode.
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                checkPincode()
            } else {
                toast("No internet connection")
                pickAgain?.visibility = View.VISIBLE
            }
        } else {
            // A cancelled pick or missing data leaves the user here, with the button to try again.
            pickAgain?.visibility = View.VISIBLE
        }
    }

    private fun checkPincode() {
        setDialog(true)
        // The callback runs on the main thread because MainApplication sets the main executor, so
        // it can touch views directly.
        restService!!.checkPincode(pincode).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (isVisible == true) {
                    setDialog(false)
                    val body = response.body()
                    // Retrofit gives a null body for a non-2xx response, so that case ends up
                    // here.
                    if (body == null) {
                        toast("Somthing went wrong")
                        pickAgain?.visibility = View.VISIBLE
                        return
                    }
                    val jsonObj = JSONObject(body.toString())
                    // Only a status equal to this value, ignoring case, accepts the pincode; any
                    // other status shows the server's message.
                    if (jsonObj.optString("status").equals("ixdedex01", ignoreCase = true)) {
                        // Both values are saved before MainActivity starts; MainActivity reads the
                        // stored location only when it gets no lat extra.
                        GlobalData.savePincodeId(applicationContext, jsonObj.optString("id"))
                        GlobalData.saveHomeScreenLocation(applicationContext, lat, lan, address, pincode)
                        val intent = Intent(baseContext, MainActivity::class.java)
                        intent.putExtra("lat", lat)
                        intent.putExtra("lan", lan)
                        intent.putExtra("address", address)
                        intent.putExtra("pincode", pincode)
                        // CLEAR_TASK with NEW_TASK empties the task, so back from MainActivity
                        // returns neither here nor to the picker.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } else {
                        toast(jsonObj.optString("message"))
                        pickAgain?.visibility = View.VISIBLE
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (isVisible == true) {
                    setDialog(false)
                    // A Throwable with no message becomes an empty string, which toast replaces
                    // with its fallback text.
                    toast(t.message ?: "")
                    pickAgain?.visibility = View.VISIBLE
                }
            }
        })
    }

    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    override fun onDestroy() {
        // Cleared first, so a callback that arrives after this point changes nothing.
        isVisible = false
        // Dismissing here keeps a dialog that is still showing from outliving its window.
        dialog?.dismiss()
        super.onDestroy()
    }

    private fun toast(mes: String) {
        // Empty text, such as a message that optString did not find, shows a fixed fallback
        // instead of a blank toast.
        val text = if (mes.isEmpty()) "No Data found" else mes
        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
