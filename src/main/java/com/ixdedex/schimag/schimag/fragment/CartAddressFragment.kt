/*
 * Loads the signed-in user's addresses through the application's ApiService and draws one inflated
 * row per address into a LinearLayout. It tracks one chosen address, which Next passes to
 * CartActivity.datePicker. Rows are rebuilt in list order, so child i of addressLayout always
 * shows addressList[i]; showSelection depends on that. The isVisible flag is set in onViewCreated
 * and cleared in onDestroy, and every network callback checks it before touching views.
 */
package com.ixdedex.schimag.schimag.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.AddAddressActivity
import com.ixdedex.schimag.schimag.activity.CartActivity
import com.ixdedex.schimag.schimag.activity.EditAddressActivity
import com.ixdedex.schimag.schimag.modal.AddressModel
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

/**
 * First checkout page: lists the user's addresses, one of which is chosen for the service. Adding
 * or editing an address opens its screen for a result, and RESULT_OK reloads the list.
 */
class CartAddressFragment : Fragment() {

    lateinit var progressBar: ProgressBar
    lateinit var empty: TextView
    lateinit var addressLayout: LinearLayout
    lateinit var add: Button
    lateinit var next: Button
    /**
     * Replaced by a new list on each load, never changed in place, so the rows built from it stay
     * in step with it until the next showAddresses.
     */
    private var addressList = ArrayList<AddressModel>()
    /**
     * Null until a row is tapped; showSelection compares by reference, so after a reload this is
     * rebound to the new instance with the same id.
     */
    private var selectedAddress: AddressModel? = null
    private var activity: CartActivity? = null
    private var restService: ApiService? = null
    /**
     * Nullable: callbacks test `== true`, so both null and false make them skip their work.
     */
    private var isVisible: Boolean? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cart_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        // The host must be a CartActivity; the nullable cast only admits null, any other activity
        // type throws ClassCastException.
        this.activity = getActivity() as CartActivity?
        restService = (this.activity?.application as MainApplication).client
        // findViewById returns null for an id not in this layout, and `!!` then throws at once,
        // not later.
        progressBar = view.findViewById<ProgressBar>(R.id.pb_address)!!
        empty = view.findViewById<TextView>(R.id.tv_address_empty)!!
        addressLayout = view.findViewById<LinearLayout>(R.id.ll_address)!!
        add = view.findViewById<Button>(R.id.btn_add_address)!!
        next = view.findViewById<Button>(R.id.btn_address_next)!!

        add.setOnClickListener {
            // The result comes back through onActivityResult with ADD_ADDRESS as its request code.
            startActivityForResult(Intent(this.activity, AddAddressActivity::class.java), ADD_ADDRESS)
        }
        next.setOnClickListener {
            if (selectedAddress != null) {
                this.activity?.datePicker(selectedAddress)
            } else {
                toast("Select Address")
            }
        }
        loadAddresses()
    }

    private fun loadAddresses() {
        // Offline, no request is made and the rows already shown stay as they are; only the toast
        // appears.
        if (NetworkUtil().isNetworkAvailable(this.activity)) {
            getAddressList()
        } else {
            toast("No internet connection")
        }
    }

    private fun getAddressList() {
        try {
            progressBar.visibility = View.VISIBLE
            // The user id is sent as it is, even if the activity or its user is null; a null
            // restService throws here and lands in the outer catch.
            restService!!.getAddress(this.activity?.user?.id).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // The response can arrive after onDestroy, when the views must no longer be
                    // touched.
                    if (isVisible == true) {
                        progressBar.visibility = View.GONE
                        try {
                            if (response.body() != null) {
                                // The Gson JsonObject is re-parsed into org.json so optString can
                                // be used; optString yields "" for a missing key.
                                val json = JSONObject(response.body().toString())
                                val status = json.optString("status")
                                val message = json.optString("message")
                                // A user with no address yet gets another status: the list is
                                // shown empty with the server's message.
                                if (status.equals("ixdedex01", true)) {
                                    // A missing or non-array "data" gives null, and the list then
                                    // becomes empty instead of failing.
                                    val returnArray = json.optJSONArray("data")
                                    addressList = if (returnArray != null) {
                                        // The TypeToken keeps the element type, so Gson builds
                                        // AddressModel objects rather than maps.
                                        Gson().fromJson(returnArray.toString(), object : TypeToken<ArrayList<AddressModel>>() {}.type)
                                    } else {
                                        ArrayList()
                                    }
                                } else {
                                    addressList = ArrayList()
                                    // An empty message still shows a toast, because toast swaps ""
                                    // for "No Data found".
                                    toast(message)
                                }
                                // Only reached with a body that parsed; on a null body or a JSON
                                // error the earlier rows stay on screen.
                                showAddresses()
                            } else {
                                // Retrofit gives a null body for non-2xx responses as well as an
                                // empty one.
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Something went wrong")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        progressBar.visibility = View.GONE
                        toast("Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            // Catches failures thrown while building or enqueuing the call, such as a null
            // restService, so the progress bar does not stay up.
            e.printStackTrace()
            if (isVisible == true) {
                progressBar.visibility = View.GONE
                toast("Something went wrong")
            }
        }
    }

    /** One row an address; a reload keeps the chosen address if it is still listed. */
    private fun showAddresses() {
        // Example: the chosen id is "7" and the new list holds id "7" at index 2, so that new
        // object becomes selected; if "7" is gone, the selection becomes null and Next asks again.
        selectedAddress = selectedAddress?.let { chosen -> addressList.firstOrNull { it.id == chosen.id } }
        addressLayout.removeAllViews()
        for (address in addressList) {
            // Passing the parent gives the row proper layout params, but attachToRoot is false
            // because addView below adds it.
            val item = layoutInflater.inflate(R.layout.address_item, addressLayout, false)
            item.findViewById<TextView>(R.id.tv_address_name)?.text = address.address_name
            // Blank parts are dropped: name "A", door_no "12", street "", area "North" and
            // landmark null give "A, 12, North".
            item.findViewById<TextView>(R.id.tv_address_lines)?.text =
                listOf(address.name, address.door_no, address.street, address.area, address.landmark)
                    .filter { !it.isNullOrEmpty() }.joinToString(", ")
            item.setOnClickListener {
                // This is the same object held in addressList, which makes the reference test in
                // showSelection match.
                selectedAddress = address
                showSelection()
            }
            item.findViewById<TextView>(R.id.tv_edit)?.setOnClickListener {
                val intent = Intent(this.activity, EditAddressActivity::class.java)
                // AddressModel is Serializable, so it travels as a Serializable extra.
                intent.putExtra("data", address)
                startActivityForResult(intent, EDIT_ADDRESS)
            }
            addressLayout.addView(item)
        }
        // Runs after every row has been added, so a selection kept across the reload gets its
        // radio button checked.
        showSelection()
        empty.visibility = if (addressList.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showSelection() {
        for (i in 0 until addressLayout.childCount) {
            // Reference equality: an address object left from an earlier list never matches, even
            // with the same id, which is why showAddresses rebinds the selection first.
            addressLayout.getChildAt(i)?.findViewById<RadioButton>(R.id.rb_select)?.isChecked =
                addressList[i] === selectedAddress
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled add or edit, or any other request code, leaves the list as it is.
        if (resultCode == Activity.RESULT_OK && (requestCode == ADD_ADDRESS || requestCode == EDIT_ADDRESS)) {
            loadAddresses()
        }
    }

    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    private fun toast(mes: String) {
        // Empty text, such as a blank server message, is replaced so the toast never shows empty.
        var message = mes
        if (message.isEmpty()) {
            message = "No Data found"
        }
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Request codes tell the two result screens apart in onActivityResult.
         */
        private const val ADD_ADDRESS = 1
        private const val EDIT_ADDRESS = 2
    }
}
