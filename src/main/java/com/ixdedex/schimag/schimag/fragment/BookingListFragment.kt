/*
 * onViewCreated binds the shared list layout, registers the refresh receiver and loads once.
 * Swipe-to-refresh and the receiver also load through getList. Each load calls getBookings with
 * the signed-in user's id from MainActivity, then builds a new BookingAdapter or shows the empty
 * view. isVisible is true from onViewCreated until onDestroy and gates every callback that touches
 * views. A tap sends the booking as JSON to BookingDetailFragment, which is added on top of this
 * list.
 */
package com.ixdedex.schimag.schimag.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.MainActivity
import com.ixdedex.schimag.schimag.adapter.BookingAdapter
import com.ixdedex.schimag.schimag.modal.BookingModel
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

/**
 * The bookings tab: lists the user's orders and opens BookingDetailFragment on a tap. Reloads on
 * the "bookingadded" broadcast that CancelBookingFragment sends after a cancellation.
 */
class BookingListFragment : Fragment(), BookingAdapter.OnItemClickListener {

    /**
     * Replaced on each load; null when the accepted reply has no data array.
     */
    var bookingList: ArrayList<BookingModel>? = null
    lateinit var back: ImageView
    lateinit var titleText: TextView
    lateinit var progressBar: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var empty: TextView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * A new adapter is made for each non-empty load rather than updating the old one.
     */
    private var adapter: BookingAdapter? = null
    private var restService: ApiService? = null
    /**
     * The host cast to MainActivity, set in onViewCreated before the receiver is registered or any
     * load starts.
     */
    private var activity: MainActivity? = null
    // Set to false in onDestroy so late network callbacks leave the views alone
    private var isVisible: Boolean? = null

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it can only fire while the
     * view exists.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast that arrives while offline is dropped without a message.
            if (isVisible == true && NetworkUtil().isNetworkAvailable(activity)) {
                getList()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the service list layout; the title and the back arrow are changed below.
        return inflater.inflate(R.layout.fragment_service_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        // The host must be MainActivity, because the cast throws for any other activity.
        this.activity = getActivity() as MainActivity?
        restService = ((this.activity?.getApplication()) as MainApplication).client
        view.apply {
            // Each of these ids must be in the layout, since !! fails at once on a missing view.
            titleText = findViewById<TextView>(R.id.tv_textview)!!
            progressBar = findViewById<ProgressBar>(R.id.progressbar)!!
            recyclerView = findViewById<RecyclerView>(R.id.recyclerview)!!
            swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe)!!
            empty = findViewById<TextView>(R.id.tv_empty)!!
            back = findViewById<ImageView>(R.id.iv_back)!!
        }
        // A tab of its own: nothing to go back to
        back.visibility = View.GONE
        titleText.text = "My Bookings"
        recyclerView.layoutManager = LinearLayoutManager(this.activity)
        // When offline, the spinner that the gesture started is stopped at once.
        swipeRefreshLayout.setOnRefreshListener {
            if (NetworkUtil().isNetworkAvailable(this.activity)) {
                getList()
            } else {
                swipeRefreshLayout.isRefreshing = false
                toast("No internet connection")
            }
        }

        val filter = IntentFilter("bookingadded")
        // From API 33 a receiver registered on a context must state whether it is exported;
        // NOT_EXPORTED takes only this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.activity?.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            this.activity?.registerReceiver(receiver, filter)
        }

        if (NetworkUtil().isNetworkAvailable(this.activity)) {
            getList()
        } else {
            toast("No internet connection")
        }
    }

    private fun getList() {
        try {
            // The spinner shows for every load, the first one included, and each path that runs
            // later turns it off.
            swipeRefreshLayout.isRefreshing = true
            // If no user is signed in, or the user has no id, null is sent as the id.
            restService!!.getBookings(activity?.signedInUser?.id).enqueue(object :
                    retrofit2.Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Callbacks run on the main thread and are ignored after onDestroy.
                    if (isVisible == true) {
                        swipeRefreshLayout.isRefreshing = false
                        try {
                            if (response.body() != null) {
                                val json = JSONObject(response.body().toString())
                                val status = json.optString("status")
                                val message = json.optString("message")
                                // Only the accepted status reads data; any other status shows the
                                // server's message, or the fallback when it is empty, and clears
                                // the rows.
                                if (status.equals("ixdedex01", true)) {
                                    val returnArray = json.optJSONArray("data")
                                    // A missing data array counts as no bookings; for example, an
                                    // accepted reply without data shows tv_empty.
                                    bookingList = if (returnArray != null) {
                                        Gson().fromJson<ArrayList<BookingModel>>(returnArray.toString(), object :
                                                TypeToken<ArrayList<BookingModel>>() {

                                        }.type)
                                    } else {
                                        null
                                    }
                                    if (!bookingList.isNullOrEmpty()) {
                                        empty.visibility = View.GONE
                                        // The adapter gets this fragment as its click listener, so
                                        // a tap on a row reaches bookingItemClick.
                                        adapter = activity?.let { BookingAdapter(it, bookingList!!, this@BookingListFragment) }
                                        recyclerView.adapter = adapter
                                    } else {
                                        showEmpty()
                                    }
                                } else {
                                    toast(message)
                                    showEmpty()
                                }
                            } else {
                                showEmpty()
                            }
                        } catch (e: JSONException) {
                            // A body that org.json cannot parse shows the empty view instead of
                            // stale rows.
                            e.printStackTrace()
                            showEmpty()
                        }
                    }
                }

                // A network or conversion failure keeps whatever rows were already shown.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        swipeRefreshLayout.isRefreshing = false
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                swipeRefreshLayout.isRefreshing = false
                toast("Somthing went wrong")
            }
        }
    }

    // Clears rows left from an earlier load, then shows tv_empty
    private fun showEmpty() {
        recyclerView.adapter = null
        empty.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated; when the view is built again after a
        // return from the back stack, the receiver is registered again.
        this.activity?.unregisterReceiver(receiver)
        super.onDestroyView()
    }

    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    private fun toast(mes: String) {
        var message = mes
        if (message.isEmpty()) {
            message = "No Data found"
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun bookingItemClick(booking: BookingModel, pos: Int) {
        // An offline tap only shows a toast and leaves the list in place.
        if (NetworkUtil().isNetworkAvailable(activity)) {
            // Sent as JSON under "data", which BookingDetailFragment reads back
            val jsonElement = Gson().toJsonTree(booking, object : TypeToken<BookingModel>() {

            }.type)
            val bundle = Bundle()
            bundle.putString("data", jsonElement.toString())
            val fragment = BookingDetailFragment()
            fragment.arguments = bundle
            // Added over this list, which stays alive to reload on "bookingadded"
            val transaction = activity!!.supportFragmentManager.beginTransaction()
            transaction.add(R.id.framlayout, fragment)
            // Back pops the detail and shows this list again; the list keeps its rows and does not
            // reload.
            transaction.addToBackStack(null)
            transaction.commit()
        } else {
            toast("No internet connection")
        }
    }
}
