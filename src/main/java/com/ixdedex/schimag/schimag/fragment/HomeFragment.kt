/*
 * Builds the home screen from several independent server requests: a category grid, a banner
 * slider, a new-services carousel, an offers carousel and the signed-in user's profile picture,
 * plus an address label filled from the host activity or a reverse geocode. onViewCreated binds
 * views and listeners, then, when a network is available, starts the requests; pull-to-refresh
 * starts the same set again. Each request is enqueued through the Retrofit client from
 * MainApplication, and its callback does work only while the isVisible flag is true. The callback
 * re-parses the body as a JSONObject, checks the status field, turns the array into models with
 * Gson and hands them to an adapter. The swipe spinner is shared by several requests, and the
 * three carousels share one Handler whose loops are keyed by their pager.
 */
package com.ixdedex.schimag.schimag.fragment

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.os.HandlerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.FetchLocationActivity
import com.ixdedex.schimag.schimag.activity.MainActivity
import com.ixdedex.schimag.schimag.activity.SearchActivity
import com.ixdedex.schimag.schimag.adapter.CategoryAdapter
import com.ixdedex.schimag.schimag.adapter.ImageViewpagerAdapter
import com.ixdedex.schimag.schimag.adapter.NewSubCategoryAdapter
import com.ixdedex.schimag.schimag.adapter.NewViewpagerAdapter
import com.ixdedex.schimag.schimag.adapter.OfferViewpagerAdapter
import com.ixdedex.schimag.schimag.modal.CategoryModel
import com.ixdedex.schimag.schimag.modal.NewServiceModel
import com.ixdedex.schimag.schimag.modal.OfferModel
import com.ixdedex.schimag.schimag.modal.SubCategoryModel
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.GlobalData
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.ixdedex.schimag.schimag.view.circleImage.CircularImageView
import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.io.IOException
import java.util.ArrayList
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for both adapter types; getList passes this@HomeFragment into each
 * CategoryAdapter it builds, so category taps arrive in categoryItemClick.
 */
class HomeFragment : Fragment(), CategoryAdapter.OnItemClickListener,NewSubCategoryAdapter.OnItemClickListener {

    /**
     * Three-state flag: null before onViewCreated, true from onViewCreated on, and false after
     * onDestroy. Every callback checks it with == true, so both null and false make a late reply
     * do nothing.
     */
    private var isVisible: Boolean? = null
    private var userLocation: LatLng? = null

    /**
     * All lateinit views are assigned in onViewCreated; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var search: LinearLayout
    lateinit var viewpager: ViewPager
    lateinit var progressBar: ProgressBar
    lateinit var profilepic: CircularImageView
    lateinit var recyclerView: RecyclerView
    lateinit var recyclerView2: RecyclerView
    lateinit var empty: TextView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var addresssText: TextView
    lateinit var tabLayout: TabLayout
    /**
     * Replaced by the list Gson parses in getList; onViewCreated starts it as an empty list.
     */
    var categoryList: ArrayList<CategoryModel>? = null
    /**
     * Filled only by getSubCatList, and only when its reply carries a non-empty subcategorylist
     * array.
     */
    var subCategoryList: ArrayList<SubCategoryModel>? = null
    var newsubCategoryList: ArrayList<NewServiceModel>? = null
    var title : ArrayList<String>? = null
    var subTitle : ArrayList<String>? = null
    lateinit var slider: RelativeLayout
    /**
     * Each of the three pagers (banner, new services, offers) is paired with a TabLayout that
     * serves as its page indicator through setupWithViewPager.
     */
    lateinit var newViewpager: ViewPager
    lateinit var newTabLayout: TabLayout
    lateinit var offerViewpager: ViewPager
    lateinit var offerTabLayout: TabLayout
    var i: Int = 0
    lateinit var cardNewServices: CardView
    lateinit var offerCard: CardView
    lateinit var offerImage: ImageView
    lateinit var viewNewServices: RelativeLayout
    /**
     * Replaced with a new CategoryAdapter on every successful category load, not updated in place.
     */
    private var adapter: CategoryAdapter? = null
    private var newSubCategoryAdapter: NewSubCategoryAdapter? = null
    /**
     * Set by casting the host in onViewCreated; a host of any other type makes the cast throw
     * ClassCastException.
     */
    private var activity: MainActivity? = null
    /**
     * Each request method dereferences this with !!, so it has to be set before any of them run.
     * onViewCreated sets it before it starts the first loads.
     */
    private var restService: ApiService? = null
    /**
     * Runs the autoScroll loops, each posted with its pager as the token.
     */
    private val handler = Handler()
    /**
     * Only inflates fragment_home without attaching it to the container; all view lookup and data
     * loading wait for onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        return view
    }


    /**
     * The order of the steps matters. The flag is set first so replies are accepted, then the
     * activity and client are fetched, then the views are bound. Only after that are the requests
     * started, because their methods and callbacks use restService and the bound views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true

        activity = getActivity() as MainActivity?
        restService =  ((activity?.getApplication()) as MainApplication).getClient()

        addresssText = view.findViewById(R.id.tv_textview)
        progressBar = view.findViewById(R.id.progressbar)
        profilepic= view.findViewById(R.id.profilepic)
        recyclerView  = view.findViewById(R.id.recyclerview)
        recyclerView2  = view.findViewById(R.id.recyclerview2)

        swipeRefreshLayout = view.findViewById(R.id.swipe)
        empty = view.findViewById(R.id.tv_empty)
        search = view.findViewById(R.id.iv_search)
        viewpager = view.findViewById(R.id.viewpager)
        slider = view.findViewById(R.id.rl_slider)
        tabLayout = view.findViewById(R.id.tab_layout)
        cardNewServices = view.findViewById(R.id.card_newservices)
        offerCard = view.findViewById(R.id.card_offer)
        offerImage = view.findViewById(R.id.iv_offerimage)
        viewNewServices = view.findViewById(R.id.rv_view_new_services)
        // The banner area stays hidden until getBannerList receives at least one image.
        viewpager.visibility = View.GONE
        slider.visibility = View.GONE
        newViewpager = view.findViewById(R.id.viewpager_new)
        newTabLayout = view.findViewById(R.id.tab_layout_new)

        offerViewpager = view.findViewById(R.id.viewpager_offer)
        offerTabLayout = view.findViewById(R.id.tab_layout_offer)

        // Categories are shown three per row. The second grid is given two columns here, but no
        // adapter for it is set in this class.
        var mLayoutManager = GridLayoutManager(activity,3)
        recyclerView?.layoutManager = mLayoutManager
        var mLayoutManager2 = GridLayoutManager(activity,2);
        recyclerView2?.layoutManager = mLayoutManager2

        title = ArrayList()
        subTitle = ArrayList()
        categoryList = ArrayList()

        // The "view new services" control delegates to the activity's newServiceList when online.
        // Offline, it stops any running spinner and shows a toast.
        viewNewServices.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(activity)) {
                activity!!.newServiceList()
            } else {
                swipeRefreshLayout!!.isRefreshing = false
                toast("No internet connection")
            }
        }

        // A refresh restarts the same requests as the first load. Each of getList, getNewService
        // and getOffer turns the spinner on again, and the first reply that clears it ends the
        // spinner for all of them.
        swipeRefreshLayout.setOnRefreshListener {
            if (NetworkUtil().isNetworkAvailable(activity)) {
                getList()
                getBannerList()
                getNewService()
                getOffer()
                // The profile request is sent only when the user has an id. The !! means
                // getSignedInUser() itself must not return null here.
                val id = activity?.getSignedInUser()!!.id
                if (id != null) {
                    getData(id)
                }
            }else{
                swipeRefreshLayout!!.isRefreshing = false
                toast("No internet connection")
            }
        }


        // The cached address is used only when a location exists and the address is non-empty. For
        // example, a known location with an address of "" skips this branch and falls through to
        // reverse geocoding.
        if (activity?.getUserLocation() != null && activity?.getAddressS()!=null &&  activity?.getAddressS()!!.length> 0 ) {

            addresssText.setText(activity?.getAddressS())
        } else {
            if (activity?.getUserLocation() != null) {

                // Geocoder is created with the device's default locale, so the address line comes
                // back in that locale's language where the service supports it.
                val geocoder = Geocoder(activity, Locale.getDefault())

                // Asks for at most one result, and only the first address line of that result is
                // shown. If the lookup finds nothing, or fails because the geocoder service or the
                // network is unavailable, the label keeps its layout text.
                val addresses: List<Address>? = try { geocoder.getFromLocation(
                        activity?.getUserLocation()!!.latitude,
                        activity?.getUserLocation()!!.longitude,
                        1
                ) } catch (e: IOException) { e.printStackTrace(); null }
                if (!addresses.isNullOrEmpty()) {
                    val address: String? = addresses[0].getAddressLine(0)
                    val postalCode: String? = addresses[0].getPostalCode()

                    if (address != null) {

                        addresssText.setText(address)
                    }
                }
            }
        }

        // Tapping the address label opens FetchLocationActivity so the user can change the
        // location.
        addresssText.setOnClickListener {


            startActivity(Intent(activity, FetchLocationActivity::class.java))
        }
        // The profile picture delegates to the activity's profile screen.
        profilepic.setOnClickListener {
            activity?.profile()
        }
        // Search opens SearchActivity only when a network is available; otherwise it shows a
        // toast.
        search.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(activity)) {
                startActivity(Intent(activity,SearchActivity::class.java))

            }else{
                toast("No internet connection")
            }

        }

        // Initial load, the same set as pull-to-refresh. When offline, the spinner is left alone
        // because no request has turned it on.
        if (NetworkUtil().isNetworkAvailable(activity)) {
            getList()
            getBannerList()
            getNewService()
            getOffer()
            // As in the refresh handler, getSignedInUser() is dereferenced with !!, and getData
            // runs only for a non-null id.
            var id = activity?.getSignedInUser()!!.id
            if (id != null) {
                getData(id)
            }
        }else{
            toast("No internet connection")
        }
    }

    /**
     * Loads the new-services carousel. It turns the spinner on, and any reply turns it off. The
     * card is shown only when the status is a success, the "image" array is non-empty and Gson
     * yields a non-empty list. Every other path, including a JSONException, hides the card, while
     * a network failure only shows a toast and leaves the card as it was.
     */
    private fun getNewService() {
        try {
            swipeRefreshLayout!!.isRefreshing = true
            restService!!.getNewSubCategory().enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Retrofit delivers this later, possibly after the fragment is gone. The flag
                    // check makes the callback skip all view work unless isVisible is true.
                    if(isVisible == true)
                    {
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        try {
                            if (response.body() != null) {
                                // The body's toString gives JSON text that org.json parses again.
                                // optString returns "" when the key is missing, so a reply without
                                // a status takes the failure branch.
                                val json = JSONObject(response.body().toString())
                                var status = json.optString("status")
                                // Only the status value "ixdedex01", compared case-insensitively,
                                // is treated as success in every request of this fragment. Any
                                // other value takes the failure branch.
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    val jsonArray = json.optJSONArray("image")
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        val gson = Gson()

                                        // The TypeToken keeps the generic element type, so Gson
                                        // builds NewServiceModel objects rather than untyped maps.
                                        var newServices = gson.fromJson<ArrayList<NewServiceModel>>(
                                                jsonArray.toString(), object : TypeToken<ArrayList<NewServiceModel?>?>() {}.type
                                        )

                                        if (newServices != null && newServices.size > 0) {
                                            cardNewServices!!.visibility = View.VISIBLE
                                            // This list is reset here but never filled. The pager
                                            // adapter receives newServices directly.
                                            newsubCategoryList = ArrayList()
                                            newsubCategoryList?.clear()
                                            // A new adapter replaces the old one on every
                                            // successful reply, so the pager always shows the
                                            // latest list.
                                            val adapter = NewViewpagerAdapter(context,newServices)
                                            newViewpager.adapter = adapter
                                            newViewpager.visibility = View.VISIBLE

                                            // With autoRefresh set to true, the indicator tabs are
                                            // rebuilt whenever the pager's adapter changes, giving
                                            // one dot per service.
                                            newTabLayout.setupWithViewPager(newViewpager, true)
                                            // Restarts the pager's scroll loop every time this
                                            // reply succeeds; autoScroll drops the old loop first.
                                            autoScroll(newViewpager, 2000)
                                        } else {
                                            cardNewServices!!.visibility = View.GONE
                                        }
                                    } else {
                                        cardNewServices!!.visibility = View.GONE
                                    }
                                } else {
                                    cardNewServices!!.visibility = View.GONE
                                }
                            } else {
                                cardNewServices!!.visibility = View.GONE
                            }
                        } catch (je: JSONException) {
                            je.printStackTrace()

                            cardNewServices!!.visibility = View.GONE
                        }
                    }

                }

                // A network or conversion failure only clears the spinner and shows a toast; the
                // card keeps its current visibility.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible == true)
                    {
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (je: Exception) {
            je.printStackTrace()
            if(isVisible == true)
            {
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
                toast("Somthing went wrong")
            }
        }
    }

    /**
     * Loads the offers carousel, following the same spinner and visibility pattern as
     * getNewService. When there are offers, the static offer image is hidden and the card shows
     * the pager. A missing or empty array, a non-success status, a null body or a JSONException
     * all hide the whole card.
     */
    private fun getOffer() {
        try {
            swipeRefreshLayout!!.isRefreshing = true
            restService!!.getOffer().enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true)
                    {
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        try {
                            if (response.body() != null) {
                                val json = JSONObject(response.body().toString())
                                var status = json.optString("status")
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    val  offerList = ArrayList<OfferModel>()
                                    val jsonArray = json.optJSONArray("image")
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        offerImage!!.visibility = View.GONE
                                        offerCard!!.visibility = View.VISIBLE
                                        val gson = Gson()
                                        // The list Gson parses here is the one passed to the
                                        // adapter.
                                        var offerList = gson.fromJson<ArrayList<OfferModel>>(
                                                jsonArray.toString(), object : TypeToken<ArrayList<OfferModel?>?>() {}.type
                                        )

                                        val adapter = OfferViewpagerAdapter(context,offerList)
                                        offerViewpager.adapter = adapter
                                        offerViewpager.visibility = View.VISIBLE
                                        offerTabLayout.setupWithViewPager(offerViewpager, true)
                                        // Starts or restarts this pager's own scroll loop; the
                                        // banner and new-services loops keep running, because each
                                        // loop is keyed by its pager.
                                        autoScroll(offerViewpager, 2000)
                                    } else {
                                        offerCard!!.visibility = View.GONE
                                    }
                                } else {
                                    offerCard!!.visibility = View.GONE
                                }
                            } else {
                                offerCard!!.visibility = View.GONE
                            }
                        } catch (je: JSONException) {
                            je.printStackTrace()

                            offerCard!!.visibility = View.GONE
                        }
                    }

                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible == true)
                    {
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (je: Exception) {
            je.printStackTrace()
            if(isVisible == true)
            {
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
                toast("Somthing went wrong")
            }
        }
    }
    /**
     * Requests the subcategories for a category id and stores the parsed list in subCategoryList;
     * the only visible effects are a toast and hiding the empty label. A success status with an
     * empty or missing array shows the server's message. If that message is "", toast replaces it
     * with "No Data found".
     */
    private fun getSubCatList(id:String) {
        try {
            swipeRefreshLayout!!.isRefreshing = true
            restService!!.getSubCategory(id).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true)
                    {
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        try {
                            if (response.body() != null) {
                                val json = JSONObject(response.body().toString())
                                var status = json.optString("status")
                                // optString gives "" when the message is missing; toast turns that
                                // into its default text.
                                var message = json.optString("message")
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    val jsonArray = json.optJSONArray("subcategorylist")
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        val gson = Gson()

                                        subCategoryList = gson.fromJson<ArrayList<SubCategoryModel>>(
                                                jsonArray.toString(), object : TypeToken<ArrayList<SubCategoryModel?>?>() {}.type
                                        )

                                    } else {
                                        toast(message)
                                        empty!!.visibility = View.GONE
                                    }
                                } else {
                                    toast(message)

                                    empty!!.visibility = View.GONE
                                }
                            } else {
                                toast("No data found")

                                empty!!.visibility = View.GONE
                            }
                        } catch (je: JSONException) {
                            je.printStackTrace()
                            toast("Somthing went wrong")

                            empty!!.visibility = View.GONE
                        }
                    }

                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible == true)
                    {
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (je: Exception) {
            je.printStackTrace()
            if(isVisible == true)
            {
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
                toast("Somthing went wrong")
            }
        }
    }
    /**
     * Loads the category grid for the pincode id stored in GlobalData. On success with a non-empty
     * list, it builds the adapter and returns early without touching the spinner, leaving it to
     * the other requests. Error paths clear the spinner and show a toast. For example, 6
     * categories fill two rows of the three-column grid.
     */
    private fun getList() {
        try {
            swipeRefreshLayout!!.isRefreshing = true
            restService!!.getcategory(GlobalData.getPincodeId(activity)).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Unlike the other success paths, this callback does not clear the spinner
                    // first; only the non-success branches below do.
                    if(isVisible == true)
                    {
                        try {
                            if (response.body() != null) {
                                val json = JSONObject(response.body().toString())
                                var status = json.optString("status")
                                var message = json.optString("message")
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    val jsonArray = json.optJSONArray("data")
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        val gson = Gson()

                                        categoryList = gson.fromJson<ArrayList<CategoryModel>>(
                                                jsonArray.toString(), object : TypeToken<ArrayList<CategoryModel?>?>() {}.type
                                        )

                                        if(categoryList!=null && categoryList!!.size >0)
                                        {
                                            empty!!.visibility = View.GONE
                                            // If the activity is null, let yields null, and the
                                            // grid is given a null adapter, so it shows nothing.
                                            adapter =  activity?.let { CategoryAdapter(it, categoryList!!, this@HomeFragment) }
                                            recyclerView!!.adapter = adapter
                                            // The early return skips the fallback below, so the
                                            // empty label is hidden on every path through this
                                            // callback.
                                            return
                                        }

                                        empty!!.visibility = View.GONE

                                    } else {
                                        toast(message)

                                        empty!!.visibility = View.GONE
                                    }
                                } else {
                                    if (swipeRefreshLayout.isRefreshing) {
                                        swipeRefreshLayout.isRefreshing = false
                                    }
                                    toast(message)

                                    empty!!.visibility = View.GONE
                                }
                            } else {
                                if (swipeRefreshLayout.isRefreshing) {
                                    swipeRefreshLayout.isRefreshing = false
                                }
                                toast("No data found")

                                empty!!.visibility = View.GONE
                            }
                        } catch (je: JSONException) {
                            je.printStackTrace()
                            if (swipeRefreshLayout.isRefreshing) {
                                swipeRefreshLayout.isRefreshing = false
                            }
                            toast("Somthing went wrong")

                            empty!!.visibility = View.GONE
                        }
                    }

                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible == true)
                    {
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (je: Exception) {
            je.printStackTrace()
            if(isVisible == true)
            {
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
                toast("Somthing went wrong")
            }
        }
    }

    /**
     * Loads the banner slider and shows progress with progressBar instead of the swipe spinner. It
     * collects one URL per array element and shows the slider only when at least one URL was
     * collected. A null body shows a toast, a JSONException is only logged, and a network failure
     * just hides the progress bar.
     */
    private fun getBannerList() {
        try {
            progressBar.visibility= View.VISIBLE
            restService!!.getBannerlist().enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true)
                    {
                        progressBar.visibility= View.GONE

                        try {
                            if (response.body() != null) {
                                val json = JSONObject(response.body().toString())
                                var status = json.optString("status")
                                var response_message = json.optString("message")
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    val jsonArray = json.optJSONArray("image")
                                    var imageList = ArrayList<String>()

                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        // The range 0..length-1 covers every index. getJSONObject
                                        // throws JSONException for an element that is not an
                                        // object, which skips the rest and leaves the slider as it
                                        // was.
                                        for (i in 0..jsonArray.length()-1){
                                            val jsonObject = jsonArray.getJSONObject(i)

                                            // optString adds "" for an element without
                                            // sliderimage_url, so that element still counts as a
                                            // page. For example, 3 elements always give 3 pages.
                                            imageList.add(jsonObject.optString("sliderimage_url"))

                                        }
                                    }
                                    if(imageList!=null && imageList.size >0)
                                    {
                                        val adapter = ImageViewpagerAdapter(getContext(),imageList)
                                        viewpager.adapter = adapter
                                        viewpager.visibility = View.VISIBLE
                                        tabLayout.setupWithViewPager(viewpager, true)
                                        // Restarts the banner loop from page 0 on each successful
                                        // reload.
                                        autoScroll(viewpager, 2000)
                                        slider.visibility = View.VISIBLE

                                    }else{
                                        slider.visibility = View.GONE
                                        viewpager.visibility = View.GONE
                                    }

                                } else {
                                    slider.visibility = View.GONE
                                    viewpager.visibility = View.GONE
                                }
                            } else {

                                toast("Something went wrong")

                            }
                        } catch (je: JSONException) {
                            je.printStackTrace()

                        }
                    }

                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible == true)
                    {
                        progressBar.visibility= View.GONE
                    }
                }
            }) 
        } catch (je: Exception) {
            je.printStackTrace()
            if(isVisible == true)
            {
                progressBar.visibility= View.GONE
            }
        }
    }
    /**
     * Loads the signed-in user's profile and loads its image URL into the profile picture with
     * Glide. The other fields read from the reply are not used here. Like getNewService, any reply
     * clears the swipe spinner, and progressBar is hidden on every outcome.
     */
    private fun getData(id: String) {
        try {
            if (progressBar != null) {
                progressBar.visibility= View.VISIBLE
            }

            // If restService is null, the !! throws before anything is enqueued, and the outer
            // catch hides the progress bar.
            restService?.getProfile(id)!!.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if(isVisible == true)
                    {
                        if (swipeRefreshLayout != null && swipeRefreshLayout!!.isRefreshing) {
                            swipeRefreshLayout!!.isRefreshing = false
                        }

                        if (progressBar != null) {
                            progressBar.visibility= View.GONE
                        }
                        try {
                            if (response.body() != null) {
                                val json = JSONObject(response.body().toString())
                                var status = json.optString("status")
                                var response_message = json.optString("message")
                                if (status.equals("ixdedex01", ignoreCase = true)) {

                                    val name  = json.optString("username")
                                    val email = json.optString("email")
                                    val phone = json.optString("mobile")
                                    val wallet_amount = json.optString("wallet_amount")
                                    val image = json.optString("image")

                                    if (image != null) {
                                        // Glide.with(activity!!) throws if the activity was
                                        // cleared; the loaded image is tied to that activity's
                                        // lifecycle.
                                        Glide.with(activity!!).load(image).into(profilepic)
                                    }

                                }
                            }
                        } catch (je: JSONException) {
                            je.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if(isVisible == true)
                    {
                        if (progressBar != null) {
                            progressBar.visibility= View.GONE
                        }
                        Log.e("ee", "dd")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible == true)
            {
                if (progressBar != null) {
                    progressBar.visibility= View.GONE
                }
                Log.e("ee", "dd")
            }
        }
    }

    // Cycles through the pager's pages, advancing one page every [interval] ms.
    fun autoScroll(viewPager: ViewPager, interval: Long) {
        // Each pager has one loop with its own counter, so carousels scroll independently. A
        // reload replaces the pager's loop, and onDestroyView removes every loop.
        handler.removeCallbacksAndMessages(viewPager)
        // Each call captures a fresh counter in the new Runnable, so a reload starts from the
        // first page again.
        var scrollPosition = 0

        // Uses a delay of 0, so the first page is selected on the next pass of the main loop and
        // then advances every interval. With 2000 ms and 3 pages, pages 0, 1 and 2 show at 0 s, 2
        // s and 4 s, and page 0 shows again at 6 s.
        HandlerCompat.postDelayed(handler, object : Runnable {
            override fun run() {
                // Counted on every tick, so a new adapter with a different size takes effect
                // without restarting the loop.
                val count = viewPager.adapter?.count ?: 0
                // The modulo wraps the growing counter back into the page range; for example, with
                // 4 pages the 6th tick (counter 5) selects page 1.
                viewPager.setCurrentItem(scrollPosition++ % count, true)
                // Reposting with the same pager token is what allows
                // removeCallbacksAndMessages(viewPager) to cancel this loop.
                HandlerCompat.postDelayed(handler, this, viewPager, interval)
            }
        }, viewPager, 0)
    }

    /**
     * A null token removes every pending callback, so all carousel loops stop before their views
     * are destroyed and no runnable keeps a pager reference.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Clearing the flag makes any reply that arrives later skip its view work.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * Shows a short toast. An empty message, which optString gives for a missing server message,
     * is replaced with a default text.
     */
    private fun toast(mes : String)
    {
        var msg = mes
        if (msg.length == 0)
        {
            msg = "No Data found"
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Called by CategoryAdapter when a category is tapped. When online, it hands the category to
     * the activity's serviceList; otherwise it shows a toast.
     */
    override fun categoryItemClick(category: CategoryModel, pos: Int) {

        if(NetworkUtil().isNetworkAvailable(activity)){
            activity?.serviceList(category)
        } else{
            toast("No internet connection")
        }
    }

    override fun newsubCatItemClick(newService: NewServiceModel, pos: Int) {
        if(!NetworkUtil().isNetworkAvailable(activity)){
            toast("No internet connection")
        }
    }


}
