/*
 * Shows the sub-categories of one category, fetched from the server, and opens AddServiceActivity
 * when one is tapped. onViewCreated reads the category and pincode from the arguments, binds the
 * views and sets up pull-to-refresh, then calls getList if the category has a name and the network
 * is up. getList queues the request, and its callback either fills the RecyclerView with a
 * SubCategoryAdapter or shows the empty view. The isVisible flag, cleared in onDestroy, keeps late
 * callbacks away from the views. The swipe spinner serves as the loading indicator, turned on by
 * getList and off by each outcome.
 */
package com.ixdedex.schimag.schimag.fragment

import android.content.Intent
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
import com.ixdedex.schimag.schimag.activity.AddServiceActivity
import com.ixdedex.schimag.schimag.activity.MainActivity
import com.ixdedex.schimag.schimag.adapter.SubCategoryAdapter
import com.ixdedex.schimag.schimag.modal.CategoryModel
import com.ixdedex.schimag.schimag.modal.SubCategoryModel
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.GlobalData
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

/**
 * Passes itself to SubCategoryAdapter as the listener, so taps on a row come back to
 * subCatItemClick.
 */
class ServiceListFragment : Fragment(), SubCategoryAdapter.OnItemClickListener {

    /**
     * Replaced on each successful response and handed to a new adapter.
     */
    var subCategoryList: ArrayList<SubCategoryModel>? = null
    lateinit var back: ImageView
    lateinit var titleText: TextView
    lateinit var progressBar: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var empty: TextView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var adapter: SubCategoryAdapter? = null
    private var restService: ApiService? = null
    private var categoryModel: CategoryModel? = null
    /**
     * Only forwarded to AddServiceActivity. The list request takes its pincode id from GlobalData
     * instead.
     */
    private var pincode: String? = null
    private var userLocation: LatLng? = null
    private var activity: MainActivity? = null
    // Set to false in onDestroy so late network callbacks leave the views alone
    private var isVisible: Boolean? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_service_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        // The host activity must be a MainActivity, or this cast throws.
        this.activity = getActivity() as MainActivity?
        restService = ((this.activity?.getApplication()) as MainApplication).client
        view.apply {
            titleText = findViewById(R.id.tv_textview)
            progressBar = findViewById(R.id.progressbar)
            recyclerView = findViewById(R.id.recyclerview)
            swipeRefreshLayout = findViewById(R.id.swipe)
            empty = findViewById(R.id.tv_empty)
            back = findViewById(R.id.iv_back)
            back.setOnClickListener {
                this@ServiceListFragment.activity?.onBackPressed()
            }
        }

        // The "data" argument holds a CategoryModel as JSON. With no arguments or no "data",
        // categoryModel stays null and the screen only toasts "No ID found".
        val bundle = arguments
        if (bundle != null) {
            val gsonString = bundle.getString("data")
            pincode = bundle.getString("pincode")
            categoryModel = gsonString?.let {
                Gson().fromJson<CategoryModel>(it, object : TypeToken<CategoryModel>() {

                }.type)
            }
        }
        val layoutManager = LinearLayoutManager(this.activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        // Each bail-out path clears isRefreshing itself. Otherwise the spinner the gesture started
        // would keep turning.
        swipeRefreshLayout.setOnRefreshListener {
            if (NetworkUtil().isNetworkAvailable(this.activity)) {
                if (categoryModel != null && categoryModel?.name != null) {
                    getList()
                } else {
                    swipeRefreshLayout.isRefreshing = false
                    toast("No ID found")
                }
            } else {
                swipeRefreshLayout.isRefreshing = false
                toast("No internet connection")
            }
        }
        // The first load uses the same checks as a refresh. The title is set only when a name
        // exists.
        if (categoryModel != null && categoryModel?.name != null) {
            titleText.text = categoryModel?.name ?: null
            if (NetworkUtil().isNetworkAvailable(this.activity)) {
                getList()
            } else {
                toast("No internet connection")
            }
        } else {
            toast("No ID found")
        }
    }


    /**
     * The spinner turned on here is turned off by every outcome: response, failure or a thrown
     * exception. The request sends the category id, although the callers check only that the name
     * is present.
     */
    private fun getList() {
        try {
            swipeRefreshLayout.isRefreshing = true
            restService!!.getServiceList(categoryModel?.id, GlobalData.getPincodeId(activity)).enqueue(object :
                    retrofit2.Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Skips all view work once onDestroy has run, since the views may no longer be
                    // usable.
                    if (isVisible == true) {
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        try {
                            if (response.body() != null) {
                                var data: JsonObject = response.body()!!
                                val json = JSONObject(data.toString())
                                val status = json.optString("status")
                                val message = json.optString("message")
                                // The status is matched against "ixdedex01" ignoring case. Any
                                // other status, or a missing one (optString gives ""), counts as
                                // failure and shows the server message.
                                if (status.equals("ixdedex01", true)) {
                                    val returnArray = json.optJSONArray("data")
                                    // A missing or empty "data" array is handled like a failed
                                    // status: the server message is shown, the adapter is removed
                                    // and the empty view appears.
                                    if (returnArray != null && returnArray.length() > 0) {
                                        val gson = Gson()
                                        subCategoryList = gson.fromJson<ArrayList<SubCategoryModel>>(returnArray.toString(), object :
                                                TypeToken<ArrayList<SubCategoryModel>>() {

                                        }.type)
                                        // Gson can yield an empty list for an array of nulls. In
                                        // that case only the empty view is shown.
                                        if (subCategoryList != null && subCategoryList!!.size > 0) {
                                            empty.visibility = View.GONE
                                            // No adapter is built if the fragment has no activity
                                            // at this point.
                                            adapter = activity?.let { SubCategoryAdapter(it, subCategoryList!!, this@ServiceListFragment) }
                                            recyclerView.adapter = this@ServiceListFragment.adapter
                                        } else {
                                            empty.visibility = View.VISIBLE
                                        }
                                    } else {
                                        toast(message)
                                        recyclerView.adapter = null
                                        empty.visibility = View.VISIBLE
                                    }
                                } else {
                                    toast(message)
                                    recyclerView.adapter = null
                                    empty.visibility = View.VISIBLE
                                }
                            } else {
                                // Retrofit gives a null body for non-2xx responses. These show the
                                // empty view without a toast.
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
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
                toast("Somthing went wrong")
            }
        }
    }

    override fun onDestroy() {
        // Set before super so that callbacks arriving from now on see false.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Replaces an empty message with a default. For example, a failed status with no "message"
     * field gives "" from optString, and the toast then reads "No Data found".
     */
    private fun toast(mes: String) {
        var message = mes
        if (message.isEmpty()) {
            message = "No Data found"
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends the tapped item to AddServiceActivity as JSON under "data", the same key this fragment
     * reads its category from, along with the pincode received in the arguments. Nothing is opened
     * while offline.
     */
    override fun subCatItemClick(subCategory: SubCategoryModel, pos: Int) {
        if (NetworkUtil().isNetworkAvailable(activity)) {
            val jsonElement = Gson().toJsonTree(subCategory, object : TypeToken<SubCategoryModel>() {

            }.type)
            val intent = Intent(activity, AddServiceActivity::class.java)
            intent.putExtra("data", jsonElement.toString())
            intent.putExtra("pincode", pincode)
            startActivity(intent)
        } else {
            toast("No internet connection")
        }
    }
}
