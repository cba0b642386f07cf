/*
 * Fetches the signed-in user's profile from the server and shows it, and sends name changes back.
 * onViewCreated binds the views, picks up the host activity and the ApiService client, wires the
 * buttons and starts the first load. Pull to refresh and a successful name change both go back
 * through getData. Both network calls finish asynchronously and update views only while isVisible
 * is true; onDestroy clears that flag. Neither getData nor updateName can run before onViewCreated
 * has set activity and restService.
 */
package com.ixdedex.schimag.schimag.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.MainActivity
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.DbHelper
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.ixdedex.schimag.schimag.view.circleImage.CircularImageView
import com.bumptech.glide.Glide
import com.google.gson.JsonObject

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Profile screen: loads the user's profile from the server into the views and lets the name be
 * edited through a bottom dialog. Requires a MainActivity host whose signedInUser is set before the view
 * is created.
 */
class ProfileFragment : Fragment() {

    /**
     * Assigned in onViewCreated; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var name: TextView
    lateinit var nameTitle: TextView
    lateinit var email: TextView
    lateinit var mobile: TextView
    lateinit var profilePic: CircularImageView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Nullable, so every use goes through a safe call and is skipped while the view is null.
     */
    internal var back: ImageView? = null
    internal var edit: ImageView? = null
    internal var progressBar: ProgressBar? = null

    private var activity: MainActivity? = null
    /**
     * Set true in onViewCreated and false in onDestroy; callbacks check it against true, so null
     * before setup and false after teardown both skip view updates.
     */
    private var isVisible: Boolean? = null
    /**
     * The shared Retrofit-style client taken from MainApplication.client; both requests
     * dereference it with !!.
     */
    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true

        // A host that is not a MainActivity throws ClassCastException here; a detached fragment
        // yields null.
        activity = getActivity() as MainActivity?
        restService = (activity?.application as MainApplication).client
        dbHelper = DbHelper(activity as Context)
        swipeRefreshLayout = view!!.findViewById(R.id.swpieref)
        nameTitle = view.findViewById(R.id.tv_nametitle)
        name = view.findViewById(R.id.tv_name)
        email =view.findViewById(R.id.tv_email)
        mobile = view.findViewById(R.id.tv_mobile)
        profilePic = view.findViewById(R.id.profilepic)
        back = view.findViewById<ImageView>(R.id.iv_back)
        edit= view.findViewById<ImageView>(R.id.iv_edit)
        progressBar = view.findViewById(R.id.progressbar)

        back?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity?.onBackPressed()
            }
        })
        edit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Checked both when the dialog opens and again on submit, since the connection can
                // drop while the dialog is up.
                if (NetworkUtil().isNetworkAvailable(activity as Context)) {
                    val dialog = Dialog(activity!!, R.style.BottomDialogs)
                    val inflater = LayoutInflater.from(activity!!)
                    val view = inflater.inflate(R.layout.edit_name, null)
                    val dialogBack = view.findViewById<ImageView>(R.id.iv_back)
                    val nameEdittext = view.findViewById<EditText>(R.id.et_name)
                    val next = view.findViewById<Button>(R.id.btn_next)
                    // Throws if no user is signed in; otherwise the field is prefilled with the
                    // current name when one exists.
                    val user = activity!!.signedInUser!!
                    if (user.name != null) {
                        nameEdittext.setText(user.name)
                    }
                    next.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            if (NetworkUtil().isNetworkAvailable(activity as Context)) {
                                // Only the trimmed text is tested, yet the untrimmed text is sent:
                                // "   " is rejected, while " Ann " is sent as " Ann ".
                                if (nameEdittext.text.toString().trim().isNotEmpty()) {
                                    updateName(nameEdittext.text.toString())
                                    // The dialog closes as soon as the request is queued, before
                                    // the server answers, so a failed update leaves nothing to
                                    // retry from.
                                    dialog.dismiss()
                                } else {
                                    toast("Enter Name")
                                }
                            } else {
                                toast("No internet connection")
                            }
                        }
                    })
                    dialogBack.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            dialog.dismiss()
                        }
                    })
                    dialog.setContentView(view)
                    dialog.show()
                } else {
                    toast("No internet connection")
                }
            }
        })
        // Pull to refresh loads the profile again; getData's reply or failure stops the spinner.
        swipeRefreshLayout.setOnRefreshListener {
            val id = activity!!.signedInUser!!.id
            if (id != null) getData(id) else swipeRefreshLayout.isRefreshing = false
        }
        // The profile loads only when the cached user has an id. signedInUser itself must not be null or
        // this line throws.
        val id = activity!!.signedInUser!!.id
        if (id != null) {
            getData(id)
        }
    }

    /**
     * Sends the new name together with the signed-in user's email, phone and id, showing the
     * progress bar until a reply or failure comes back.
     */
    fun updateName(name: String) {
        try {
            progressBar?.setVisibility(View.VISIBLE)
            restService!!.updateName(name,activity!!.signedInUser!!.email,activity?.signedInUser!!.phone,activity?.signedInUser!!.id).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        if (swipeRefreshLayout!!.isRefreshing()) {
                            swipeRefreshLayout!!.setRefreshing(false)
                        }
                        progressBar?.setVisibility(View.GONE)
                        try {
                            if (response.body() != null) {
                                // Gson's JsonObject is turned into text and parsed again by
                                // org.json. optString returns an empty string for a missing key,
                                // so a reply without "status" counts as not successful.
                                val jso = JSONObject(response.body().toString())
                                val status = jso.optString("status")
                                val message = jso.optString("message")
                                // A status of "ixdedex01", compared ignoring case, marks success.
                                // Both the activity's copy of the user and this screen are then
                                // reloaded so the new name shows everywhere.
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    // Both reloads dereference the user's id with !!, so they
                                    // depend on it being non-null.
                                    activity!!.getData(activity?.signedInUser!!.id!!)
                                    getData(activity?.signedInUser!!.id!!)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                // Only the progress bar is hidden; the user sees no message.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        progressBar?.setVisibility(View.GONE)

                        Log.e("ee", "dd")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progressBar?.setVisibility(View.GONE)
                Log.e("ee", "dd")
            }
        }
    }


    /**
     * Requests the profile for the given id, fills the name, greeting, email and mobile views and
     * loads the picture. Any swipe or progress spinner is stopped once a reply or failure comes
     * back.
     */
    private fun getData(id: String) {
        try {
            progressBar?.setVisibility(View.VISIBLE)
            restService!!.getProfile(id).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        if (swipeRefreshLayout!!.isRefreshing()) {
                            swipeRefreshLayout!!.setRefreshing(false)
                        }
                        progressBar?.setVisibility(View.GONE)
                        try {
                            if (response.body() != null) {
                                val jso = JSONObject(response.body().toString())
                                val status = jso.optString("status")
                                val message = jso.optString("message")
                                // Any status other than "ixdedex01", or an empty body, falls back
                                // to the placeholder person icon instead of leaving an old
                                // picture.
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                     // optString gives an empty string, never null, for a missing
                                     // key, so a missing field shows as blank text.
                                     val username = jso.optString("username")
                                     val email = jso.optString("email")
                                     val mobile = jso.optString("mobile")
                                     val wallet_amoun = jso.optString("wallet_amount")
                                     val image = jso.optString("image")


                                    // A username of "Ann" shows "Hello, Ann" in the title and
                                    // "Ann" in the name field.
                                    nameTitle.setText("Hello, "+username)
                                    name.setText(username)
                                    // Qualified with this@ProfileFragment because the local vals
                                    // above shadow the fields of the same name.
                                    this@ProfileFragment.mobile.setText(mobile)
                                    if (email != null){
                                        this@ProfileFragment.email.setText(email)
                                    }
                                    if (image!=null) {
                                        // Glide.with(activity) ties the image request to the host
                                        // activity's lifecycle.
                                        Glide.with(activity!!).load(image.toString())
                                            .into(profilePic)
                                    }
                                }
                                else{
                                    Glide.with(activity!!).load(R.drawable.person_icon)
                                        .into(profilePic)
                                }
                            }
                            else{
                                Glide.with(activity!!).load(R.drawable.person_icon)
                                    .into(profilePic)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                // Unlike updateName's failure path, this stops the swipe spinner as well as the
                // progress bar.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        swipeRefreshLayout.setRefreshing(false)
                        progressBar?.setVisibility(View.GONE)

                        Log.e("ee", "dd")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progressBar?.setVisibility(View.GONE)
                Log.e("ee", "dd")
            }
        }
    }

    /**
     * Requests still in flight after this point return without touching views.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * An empty message is shown as "No Data found"; calling this before onViewCreated sets
     * activity throws on the cast.
     */
    fun toast(mes: String) {
        Toast.makeText(activity as Context, if (mes.length > 0) mes else "No Data found", Toast.LENGTH_SHORT).show()
    }
}
