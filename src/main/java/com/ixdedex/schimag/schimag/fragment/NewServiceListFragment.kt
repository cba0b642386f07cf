/*
 * Fetches the new-services list through the application's ApiService and decodes its "image" array
 * with Gson into NewServiceModel objects. The list is shown in a RecyclerView through
 * NewSubCategoryAdapter, which reports taps back to newsubCatItemClick. The SwipeRefreshLayout's
 * spinner is the loading indicator for both the first load and pull-to-refresh, and both run
 * getList. Responses are used only while isVisible is true, so a reply arriving after onDestroy is
 * dropped.
 */
package com.ixdedex.schimag.schimag.fragment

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
import com.ixdedex.schimag.schimag.adapter.NewSubCategoryAdapter
import com.ixdedex.schimag.schimag.modal.NewServiceModel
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
 * Home's "view all": every new service (the "image" array of getNewSubCategory).
 */
class NewServiceListFragment : Fragment(), NewSubCategoryAdapter.OnItemClickListener {

    /**
     * Replaced only by a successful, non-empty response; otherwise it keeps its earlier value.
     */
    var newServiceList: ArrayList<NewServiceModel>? = null
    lateinit var back: ImageView
    lateinit var titleText: TextView
    lateinit var progressBar: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var empty: TextView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var adapter: NewSubCategoryAdapter? = null
    private var restService: ApiService? = null
    private var activity: MainActivity? = null
    // Set to false in onDestroy so late network callbacks leave the views alone
    private var isVisible: Boolean? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_service_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        // The host must be a MainActivity; the nullable cast admits only null otherwise.
        this.activity = getActivity() as MainActivity?
        restService = ((this.activity?.getApplication()) as MainApplication).client
        // Inside apply, findViewById is the view's own; the back listener qualifies the fragment
        // to reach its activity field.
        view.apply {
            titleText = findViewById<TextView>(R.id.tv_textview)!!
            progressBar = findViewById<ProgressBar>(R.id.progressbar)!!
            recyclerView = findViewById<RecyclerView>(R.id.recyclerview)!!
            swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe)!!
            empty = findViewById<TextView>(R.id.tv_empty)!!
            back = findViewById<ImageView>(R.id.iv_back)!!
            back.setOnClickListener {
                this@NewServiceListFragment.activity?.onBackPressed()
            }
        }
        titleText.text = "New Services"
        recyclerView.layoutManager = LinearLayoutManager(this.activity)
        // The offline branch clears the spinner itself, because getList is not run to do it.
        swipeRefreshLayout.setOnRefreshListener {
            if (NetworkUtil().isNetworkAvailable(this.activity)) {
                getList()
            } else {
                swipeRefreshLayout.isRefreshing = false
                toast("No internet connection")
            }
        }
        // The first load offline only shows a toast; the empty view is left as the layout sets it.
        if (NetworkUtil().isNetworkAvailable(this.activity)) {
            getList()
        } else {
            toast("No internet connection")
        }
    }

    private fun getList() {
        try {
            // The spinner is also turned on in code for the first load, not only by a pull.
            swipeRefreshLayout.isRefreshing = true
            restService!!.getNewSubCategory().enqueue(object : retrofit2.Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        swipeRefreshLayout.isRefreshing = false
                        try {
                            if (response.body() != null) {
                                // Re-parsed into org.json so missing keys come back as "" from
                                // optString.
                                val json = JSONObject(response.body().toString())
                                val status = json.optString("status")
                                val message = json.optString("message")
                                // The status match ignores case.
                                if (status.equals("ixdedex01", true)) {
                                    val returnArray = json.optJSONArray("image")
                                    // A null or zero-length array shows the empty text, but the
                                    // earlier adapter, if any, stays on the RecyclerView.
                                    if (returnArray != null && returnArray.length() > 0) {
                                        newServiceList = Gson().fromJson<ArrayList<NewServiceModel>>(returnArray.toString(), object :
                                                TypeToken<ArrayList<NewServiceModel>>() {

                                        }.type)
                                        empty.visibility = View.GONE
                                        // Without an activity no adapter is built and the
                                        // RecyclerView is given null.
                                        adapter = activity?.let { NewSubCategoryAdapter(it, newServiceList!!, this@NewServiceListFragment) }
                                        recyclerView.adapter = adapter
                                    } else {
                                        empty.visibility = View.VISIBLE
                                    }
                                } else {
                                    // An empty server message becomes "No Data found" in toast.
                                    toast(message)
                                    empty.visibility = View.VISIBLE
                                }
                            } else {
                                // A null body also covers non-2xx responses, for which Retrofit
                                // returns no body.
                                empty.visibility = View.VISIBLE
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            empty.visibility = View.VISIBLE
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        swipeRefreshLayout.isRefreshing = false
                        // The empty view is not changed on a failed request, so earlier rows stay
                        // visible.
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            // Catches errors raised while building or enqueuing the call, such as a null
            // restService.
            e.printStackTrace()
            if (isVisible == true) {
                swipeRefreshLayout.isRefreshing = false
                toast("Somthing went wrong")
            }
        }
    }

    override fun onDestroy() {
        // After this, callbacks still in flight find isVisible false and skip all view work.
        isVisible = false
        super.onDestroy()
    }

    private fun toast(mes: String) {
        // A blank message is swapped for "No Data found" so the toast is never empty.
        var message = mes
        if (message.isEmpty()) {
            message = "No Data found"
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    // As HomeFragment.newsubCatItemClick: only the offline state is reported
    override fun newsubCatItemClick(newService: NewServiceModel, pos: Int) {
        if (!NetworkUtil().isNetworkAvailable(activity)) {
            toast("No internet connection")
        }
    }
}
