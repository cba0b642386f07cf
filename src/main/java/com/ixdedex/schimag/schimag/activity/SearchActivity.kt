/*
 * Runs a server-side search of subcategories as the user types, lists the results, and opens a
 * detail screen for a tapped item. onCreate wires the views, focuses the search box with the
 * keyboard shown, and fires an initial search with an empty key. Each text change calls searchApi,
 * which enqueues a Retrofit call through the application's ApiService. Callbacks touch views only
 * while isVisible is true, which onDestroy clears. A successful response replaces the RecyclerView
 * adapter with a fresh SubCategoryAdapter whose clicks come back to subCatItemClick.
 */
package com.ixdedex.schimag.schimag.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.adapter.SubCategoryAdapter
import com.ixdedex.schimag.schimag.modal.SubCategoryModel
import com.ixdedex.schimag.schimag.modal.User
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.DbHelper
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchActivity : AppCompatActivity(), SubCategoryAdapter.OnItemClickListener {


    lateinit var back: ImageView
    lateinit var recyclerView: RecyclerView
    lateinit var searchBox: EditText
    lateinit var progressBar: ProgressBar
    lateinit var empty: TextView
    private var adapter: SubCategoryAdapter? = null
    var subCategoryList: ArrayList<SubCategoryModel>? = null

    private var restService: ApiService? = null

    /**
     * Nullable flag set to true in onCreate and false in onDestroy. Callbacks compare it with ==
     * true, so both null and false block view updates once the screen is gone.
     */
    private var isVisible: Boolean? = null

    /**
     * Progress dialog built in onCreate. The callbacks dismiss it only when it is showing.
     */
    private var dialog: AlertDialog? = null

    private var dbHelper: DbHelper? = null
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // Shared Retrofit service taken from the application object. searchApi dereferences it
        // with !!, so a null client ends in searchApi's outer catch.
        restService = (application as MainApplication).client
        isVisible = true
        dbHelper = DbHelper(applicationContext)
        // The stored user JSON is parsed into user only when it is non-null and non-empty;
        // otherwise user stays null.
        val json = dbHelper?.getuserData()
        if (json != null) {
            if (json.isNotEmpty()) {
                val gson = Gson()
                user = gson.fromJson<User>(json, object : TypeToken<User>() {}.type)
            }
        }

        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.progressdialog, null)
        builder.setView(dialogView)
        dialog = builder.create()


        back = findViewById(R.id.iv_back)
        recyclerView = findViewById(R.id.recyclerview)
        searchBox = findViewById(R.id.tv_search)
        empty = findViewById(R.id.tv_empty)
        progressBar = findViewById(R.id.progress)

        // Focusing the box and requesting the keyboard implicitly lets typing start at once.
        searchBox.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT)

        val layoutManager = LinearLayoutManager(applicationContext)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every keystroke starts its own call; a response for a key that is no longer
                // the box's text is dropped, so an older one landing late can't overwrite newer results.
                searchApi(searchBox.text.toString())
            }

            override fun afterTextChanged(s: Editable) {
            }

        })

        back.setOnClickListener {
            onBackPressed()
        }

        // Initial load with an empty key. The box is still empty when the response arrives, so it
        // passes the key check and fills the list.
        searchApi("")

    }


    /**
     * Shows the progress bar, then enqueues getSearchNew(key) asynchronously. Because the
     * callbacks run later, key is captured so it can be compared with the box text on arrival. For
     * example, typing "ab" sends "a" and then "ab". If the "a" response lands while the box reads
     * "ab", it is ignored, and the bar stays visible until the "ab" response or a failure hides
     * it.
     */
    private fun searchApi(key: String) {
        try {
            progressBar.visibility = View.VISIBLE

            val call: Call<JsonObject> = restService!!.getSearchNew(key)
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true && key == searchBox.text.toString()) {
                        progressBar.visibility = View.GONE
                        if (dialog != null && dialog?.isShowing!!) {
                            setDialog(false)
                        }
                        try {
                            if (response.body() != null) {

                                // The Gson body is reparsed as org.json, whose optString returns
                                // an empty string for a missing key. A missing status therefore
                                // fails the success check, and a missing message ends up shown as
                                // "No Data found".
                                val jsonObject = JSONObject(response.body()!!.toString())
                                val result = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                // Only the status "ixdedex01" counts as success. Any other status
                                // shows the server's message, and an empty message becomes "No
                                // Data found" inside toast.
                                if (result.equals("ixdedex01", true)) {
                                    val data = jsonObject.optJSONArray("data")
                                    if (data != null) {
                                        if (data.length() > 0) {
                                            val gson = Gson()
                                            // The data array is deserialized into subCategoryList
                                            // through a TypeToken, so Gson keeps the
                                            // SubCategoryModel element type.
                                            subCategoryList = gson.fromJson<ArrayList<SubCategoryModel>>(
                                                data.toString(),
                                                object : TypeToken<ArrayList<SubCategoryModel>>() {}.type
                                            )
                                            // An empty or missing "data" array shows the empty
                                            // label and clears the list.
                                            if (subCategoryList != null && subCategoryList!!.size > 0) {
                                                empty.visibility = View.GONE
                                                // Each successful response builds a new adapter
                                                // instead of updating the old one, with this
                                                // activity passed as the click listener.
                                                adapter = SubCategoryAdapter(
                                                    baseContext,
                                                    subCategoryList!!,
                                                    this@SearchActivity
                                                )
                                                recyclerView.adapter = adapter
                                            } else {
                                                empty.visibility = View.VISIBLE
                                                recyclerView.adapter = null
                                            }
                                        } else {
                                            empty.visibility = View.VISIBLE
                                            recyclerView.adapter = null
                                        }
                                    } else {
                                        empty.visibility = View.VISIBLE
                                        recyclerView.adapter = null
                                    }
                                } else {
                                    toast(message)
                                }
                            } else {
                                // Retrofit gives a null body for a non-2xx response, and that case
                                // shows "Failed".
                                toast("Failed")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Somthing went wrong")
                        }
                    }
                }

                // Called on network or conversion failure. Unlike onResponse, it checks only
                // isVisible and not whether key is still current, so it hides the bar and toasts
                // for any failed call.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        if (dialog != null && dialog?.isShowing!!) {
                            setDialog(false)
                        }
                        toast("Somthing went wrong")
                        progressBar.visibility = View.GONE
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                if (dialog != null && dialog?.isShowing!!) {
                    setDialog(false)
                }
                toast("Somthing went wrong")
                progressBar.visibility = View.GONE
            }
        }
    }


    /**
     * Shows or dismisses the progress dialog and does nothing while it is null.
     */
    private fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null) {
                dialog!!.show()
            }
        } else {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


    /**
     * Shows a short toast on baseContext. The empty-message fallback applies to every caller, not
     * only to server messages.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) {
            mes = "No Data found"
        }
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).apply {
            show()
        }
    }

    /**
     * Clears isVisible before teardown, so enqueued calls that finish later skip all view work.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()

    }

    /**
     * Opens AddServiceActivity for the tapped subcategory, passing it as a JSON string in the
     * "data" extra. When NetworkUtil reports no network, only a toast is shown.
     */
    override fun subCatItemClick(subCategory: SubCategoryModel, pos: Int) {
        val networkUtil = NetworkUtil()
        if(networkUtil.isNetworkAvailable(baseContext)) {
            val gson = Gson()
            val type = object : TypeToken<SubCategoryModel>() {}.type
            val element = gson.toJsonTree(subCategory, type)
            val intent = Intent(baseContext, AddServiceActivity::class.java)
            intent.putExtra("data", element.toString())
            startActivity(intent)
        }else{
            toast("No internet connection")
        }

    }




}
