/*
 * Shows one booking that arrives as JSON, refreshes its details from the server each time the
 * fragment resumes, and polls the servicer location every few seconds. onViewCreated decodes the
 * "data" argument into bookingModel, fills the header views, sets the cancel button's state from
 * the booking status, and starts the polling loop on a Handler. onResume calls getBookingDetails,
 * whose callback fills in the order id, date, total and one inflated row per service. The isShown
 * flag is set true in onViewCreated and false in onDestroy, and it gates the network callbacks;
 * the handler's pending callbacks are cleared at the same point. The cancel button passes the same
 * booking, serialized again, to CancelBookingFragment.
 */
package com.ixdedex.schimag.schimag.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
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

class BookingDetailFragment : Fragment() {
    internal var orderid: TextView? = null
    internal var cancelOrder: Button? = null
    /**
     * Lifecycle flag that the polling runnable and the Retrofit callbacks check before acting. It
     * is set true in onViewCreated and false in onDestroy, and it stays null until onViewCreated
     * runs, so the isShown!! reads must not run before then.
     */
    private var isShown: Boolean? = null
    internal var status: TextView? = null
    internal var back:ImageView? = null
    private var mainActivity: MainActivity? = null
    /**
     * Holds the parsed "jobs" array from the last details response whose array was non-empty. A
     * response with a missing or empty array leaves the previous list in place.
     */
    private var bookingServicelist:ArrayList<BookingDetailModel>? = null
    private var restService: ApiService? = null
    internal var serviceName: TextView? = null
    internal var serviceid: TextView? = null
    internal var progressBar: ProgressBar? = null
    private var bookingModel: BookingModel? = null
    private var handler: Handler? = null
    internal var datetime: TextView? = null
    internal var serviceLayout: LinearLayout? = null
    internal var totalAmount:TextView? =null
    /**
     * Request code passed to ActivityCompat.requestPermissions. The permission result is delivered
     * to the activity, not to this fragment.
     */
    private val LOCATION_PERMISSION_REQUEST = 4000
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_booking_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        isShown = true
        // The cast assumes this fragment is always hosted by MainActivity, whose application must
        // be MainApplication so that its Retrofit client can be read below.
        mainActivity = activity as MainActivity?
        restService = (mainActivity?.application as MainApplication).client
        back=view.findViewById(R.id.iv_back)
        serviceName = view.findViewById(R.id.tv_title)
        serviceid = view.findViewById(R.id.tv_bookingid)
        progressBar = view.findViewById(R.id.progressbar)
        orderid=view.findViewById(R.id.tv_orderid)
        datetime=view.findViewById(R.id.tv_date)
        serviceLayout=view.findViewById(R.id.ll_services)
        totalAmount=view.findViewById(R.id.total_amount)
        cancelOrder=view.findViewById(R.id.btn_next)
        status=view.findViewById(R.id.tv_status)
        val bundle = arguments
        if (bundle != null)
        {
            // The caller puts a Gson-serialized BookingModel under "data". If the bundle or the
            // string is missing, bookingModel stays null, and the header and status setup below is
            // skipped.
            val str = bundle.getString("data")
            if (str != null)
            {
                val type = object : TypeToken<BookingModel>() {}.type
                bookingModel = Gson().fromJson(str, type)
            }
        }
        back?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                mainActivity?.onBackPressed()
            }

        })
        bookingModel?.let {

            if (it.servicename!=null)
            {
                serviceName!!.text = it.servicename
            }

            if (it.servicestatus!=null) {

                status!!.text= it.servicestatus
            }

            if (it.serviceid!=null)
            {
                serviceid!!.text =  "ORDER NO: " + it.serviceid
            }
            // Exact, case-sensitive match, so "Cancelled" leaves the button enabled. Kotlin's
            // nullable equals returns false when servicestatus is null.
            if(it.servicestatus.equals("cancelled",ignoreCase = false)){
                cancelOrder!!.isEnabled=false
                cancelOrder!!.text="Order cancelled"
                cancelOrder!!.setBackgroundColor(Color.RED)
            }
            // Four exact spellings are accepted because ignoreCase is false. `or` is the
            // non-short-circuit boolean operator, so all four comparisons run. For example,
            // "COMPLETED" matches none of them and the button stays enabled.
            if(it.servicestatus.equals("finished",ignoreCase = false) or it.servicestatus.equals("Finished",ignoreCase = false) or
                    it.servicestatus.equals("Completed",ignoreCase = false)
                    or it.servicestatus.equals("completed",ignoreCase = false))
            {
                cancelOrder!!.isEnabled=false
                cancelOrder!!.text="Order Completed"
                cancelOrder!!.setBackgroundColor(Color.GRAY)
            }
        }
        // The no-argument Handler binds to the current thread's looper. Here that is the main
        // thread, so the runnable's getLocation calls start there.
        handler = Handler()
        // Polls the servicer location every 3 seconds while the fragment is alive
        val listUpdater = object : Runnable {
            override fun run() {
                if (isShown!!) {
                    getLocation()
                    handler!!.postDelayed(this, 3000)
                }
            }
        }
        // One fetch runs immediately, then the runnable reposts itself every 3000 ms. It stops
        // when isShown becomes false or when onDestroy removes all callbacks.
        getLocation()
        handler!!.postDelayed(listUpdater, 3000)

        cancelOrder?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                // The booking is serialized back into the same "data" JSON form this fragment
                // reads, so CancelBookingFragment can decode it the same way. Using add with
                // addToBackStack keeps this fragment under the new one, and Back pops back to it.
                if(NetworkUtil().isNetworkAvailable(mainActivity))
                {
                    val type = object : TypeToken<BookingModel>() {}.type
                    val bookingDetailsModelObj=Gson().toJsonTree(bookingModel,type)
                    val fragment= CancelBookingFragment()
                    val bundle=Bundle()
                    bundle.putString("data",bookingDetailsModelObj.toString())
                    val fm=mainActivity!!.supportFragmentManager
                    fragment.arguments=bundle
                    val transaction = fm.beginTransaction()
                    transaction.add(R.id.framlayout, fragment, "HOME")
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
                else{
                    toast("No internet connection")
                }
            }

        })
    }

    /**
     * Enqueues an asynchronous servicer-location request for the current booking id. If
     * bookingModel or restService is null, the `!!` throws inside the try, and the outer catch
     * prints the stack trace instead of crashing the polling loop.
     */
    private fun getLocation() {
        try {

            val call = restService!!.getServicerLocation(bookingModel!!.serviceid)
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Callbacks can arrive after onDestroy, so nothing is read unless the fragment
                    // is still shown.
                    if (isShown!!) {

                        try {
                            if (response.body() != null) {
                                // The Gson JsonObject is turned into text and parsed again with
                                // org.json, and malformed text ends up in the JSONException catch.
                                val jsonRootObject = JSONObject(response.body().toString())
                                val status = jsonRootObject.optString("status")
                                val message = jsonRootObject.optString("message")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }


                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isShown!!) {
                        Log.e("", "Failed to upload")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isShown!!) {

            }
        }

    }
    /**
     * Shows the progress bar, then fetches the booking by id asynchronously. Every path that
     * finishes the request hides the bar again: success, error body, JSON error, failure callback,
     * or an exception while enqueueing. On a success status the method fills the text views and
     * rebuilds the service rows; any other status shows the server's message.
     */
    private fun getBookingDetails(id: String) {
        try {
            progressBar!!.visibility = View.VISIBLE
            val itemResponseCall = restService!!.bookingDetails(id)
            itemResponseCall.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isShown == true) {
                        progressBar!!.visibility = View.GONE
                        try {
                            if (response.body() != null) {
                                val jsonRootObject = JSONObject(response.body()!!.toString())
                                val status = jsonRootObject.optString("status")
                                val message = jsonRootObject.optString("message")
                                // A case-insensitive comparison against this literal decides
                                // success. Any other status value, including an empty one, goes to
                                // the else branch, which toasts the message.
                                if (status.equals("ixdedex01", ignoreCase = true)) {

                                    val jsonArray = jsonRootObject.optJSONArray("jobs")
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        var list: ArrayList<BookingDetailModel>
                                        val gson = Gson()
                                        val type = object : TypeToken<ArrayList<BookingDetailModel>>() {

                                        }.type
                                        list = gson.fromJson(jsonArray.toString(), type)
                                        bookingServicelist=list


                                    }
                                    // optString returns "" for any missing key, so absent fields
                                    // show as empty text rather than throwing.
                                    val orderIdStr = jsonRootObject.optString("orderid")
                                    val servicename=jsonRootObject.optString("servicename")
                                    val servicedate=jsonRootObject.optString("servicedate")
                                    val servicetime=jsonRootObject.optString("servicetime")
                                    val totalamount=jsonRootObject.optString("totalamount")
                                    val name =jsonRootObject.optString("name")
                                    val address=jsonRootObject.optString("address")
                                    val customername=jsonRootObject.optString("customername")
                                    val customerphone=jsonRootObject.optString("customerphone")
                                    val latitude=jsonRootObject.optString("latitude")
                                    val longitude=jsonRootObject.optString("longitude")
                                    val pay_mode=jsonRootObject.optString("pay_mode")
                                    val paymentstatus=jsonRootObject.optString("paymentstatus")
                                    val orderstatus = jsonRootObject.optString("orderstatus")
                                   // This check uses the server's fresh orderstatus, and only the
                                   // exact lowercase "cancelled" disables the button. The
                                   // completion check below uses the status carried in
                                   // bookingModel instead.
                                   if(orderstatus=="cancelled"){
                                       cancelOrder!!.isEnabled=false
                                       cancelOrder!!.text="Order cancelled"
                                       cancelOrder!!.setBackgroundColor(Color.RED)
                                   }
                                    if(bookingModel!!.servicestatus.equals("finished",ignoreCase = false) or bookingModel!!.servicestatus.equals("Finished",ignoreCase = false) or
                                            bookingModel!!.servicestatus.equals("Completed",ignoreCase = false)
                                            or bookingModel!!.servicestatus.equals("completed",ignoreCase = false))
                                    {
                                        cancelOrder!!.isEnabled=false
                                        cancelOrder!!.text="Order Completed"
                                        cancelOrder!!.setBackgroundColor(Color.GRAY)
                                    }

                                    orderid!!.text = orderIdStr
                                    // For example, servicedate "A" and servicetime "B" give
                                    // "PLACED ON: A | B".
                                    datetime!!.text="PLACED ON: "+servicedate+" | "+servicetime
                                    // Prefixes the rupees string resource. If totalamount is
                                    // missing, the text is the symbol followed by a single space.
                                    totalAmount!!.text = mainActivity?.getString(R.string.rupees)+" "+totalamount
                                    if(bookingServicelist!=null)
                                    {
                                        if(bookingServicelist!!.size>0)
                                        {
                                            // The old rows are cleared before adding new ones, so
                                            // each onResume refresh replaces the list instead of
                                            // appending to it. When the list is null or empty, the
                                            // existing rows stay.
                                            serviceLayout!!.removeAllViews()
                                            for(serviceDetail in bookingServicelist!!)
                                            {
                                                // Each row is inflated without a parent, so layout
                                                // params from its root are not applied until addView
                                                // attaches it. A service with price "250" shows as
                                                // the rupees string, a space, then "250".
                                                val serviceView = LayoutInflater.from(mainActivity).inflate(R.layout.service_item,null)
                                                val serviceName = serviceView.findViewById<TextView>(R.id.tv_title)
                                                val servicePrice = serviceView.findViewById<TextView>(R.id.tv_amount)
                                                serviceName.text = serviceDetail.service
                                                servicePrice.text = mainActivity?.getString(R.string.rupees)+" "+serviceDetail.price
                                                serviceLayout!!.addView(serviceView)
                                            }
                                        }

                                    }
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
                    if (isShown == true) {
                        progressBar!!.visibility = View.GONE
                        toast("Somthing went wrong")

                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isShown == true) {
                progressBar!!.visibility = View.GONE
                toast("Somthing went wrong")

            }
        }

    }
    /**
     * Refreshes details on every resume, not only the first. The call is skipped when there is no
     * booking or service id, and a toast is shown instead when the network is unavailable.
     */
    override fun onResume() {
        super.onResume()
        bookingModel?.let {
            if (it.serviceid!=null)
            {
                if(NetworkUtil().isNetworkAvailable(mainActivity)) {
                    getBookingDetails(it.serviceid!!)
                }
                else
                {
                    toast("No internet connection")
                }
            }
        }
    }
    /**
     * Setting isShown false first makes any runnable or callback that is already running stop
     * reposting or touching views. removeCallbacksAndMessages(null) then drops every pending post
     * on this handler.
     */
    override fun onDestroy() {
        isShown = false
        handler!!.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun toast(mes: String) {
        var message = mes
        // Empty messages, such as an absent "message" key read with optString, are replaced so the
        // toast is never blank.
        if(message.isEmpty())
        {
            message="No Data found"
        }
        Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show()
    }
    private fun isLocationAllowed():Boolean
    {
        val CoarseLocation=ContextCompat.checkSelfPermission(mainActivity!!,Manifest.permission.ACCESS_COARSE_LOCATION)
        val fineLocation = ContextCompat.checkSelfPermission(mainActivity!!,Manifest.permission.ACCESS_FINE_LOCATION)
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals
        // PERMISSION_GRANTED only when both the coarse and fine permissions are granted.
        return (CoarseLocation+fineLocation)== PackageManager.PERMISSION_GRANTED
    }
    private fun requestLocationPermission()
    {
        // Both location permissions are asked for in one system dialog, under
        // LOCATION_PERMISSION_REQUEST.
        val permission= arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityCompat.requestPermissions(mainActivity!!,permission,LOCATION_PERMISSION_REQUEST)
    }

}
