/*
 * Takes a mobile number, sends it to the forgot-password call of the app-wide ApiService, and on a
 * matching status opens ResetPasswordFragment with the returned userid and the number.
 * onViewCreated wires the views; the submit click checks connectivity and non-empty input before
 * calling forgotPassword. setDialog shows a modal progress dialog while the request runs. The
 * isVisible flag is true after view creation and false from onDestroy, and it gates every
 * callback, so a late response touches no dialog or toast.
 */
package com.ixdedex.schimag.schimag.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.ForgotPassActivity
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.google.gson.JsonObject

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotpasswordFragment : Fragment() {

    /**
     * Built once in onViewCreated from the progressdialog layout; it is null before then, so
     * setDialog does nothing until the view exists.
     */
    private var dialog: AlertDialog? = null
    internal var mobile: EditText? = null
    internal var submit: Button? = null
    lateinit var progressBar: ProgressBar
    /**
     * Null until onViewCreated, then true, then false from onDestroy; callbacks act only when it
     * is exactly true.
     */
    private var isVisible: Boolean? = null
    /**
     * Retrofit client read from MainApplication; forgotPassword dereferences it with !!, so it
     * must be set before the first submit.
     */
    private var restService: ApiService? = null
    private var activity: ForgotPassActivity? = null
    lateinit var close: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_forgotpassword, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        this.activity =getActivity() as ForgotPassActivity?
        restService = this.activity?.application.let { (it as MainApplication).client }
        // activity!! throws if the fragment is not attached; the cast above fails if the host is
        // not a ForgotPassActivity.
        dialog = AlertDialog.Builder(activity!!).apply { setView(layoutInflater.inflate(R.layout.progressdialog, null)) }.create()
        mobile = view.findViewById(R.id.et_mobile)
        submit = view.findViewById(R.id.btn_submit)
        progressBar = view.findViewById(R.id.progressbar)
        close = view.findViewById(R.id.iv_close)
        close.apply { setOnClickListener { activity?.onBackPressed() } }
        submit?.apply {
            setOnClickListener {
                if (NetworkUtil().isNetworkAvailable(activity)){
                    // The template turns a null field into the text "null", which is not empty,
                    // and nothing is trimmed, so "  " is sent as typed.
                    if ("${mobile?.text}".isEmpty() ) {
                        Toast.makeText(activity,"Enter Mobile",Toast.LENGTH_SHORT).show()
                    } else {
                        forgotPassword("${mobile?.text}")
                    }
                }else{
                    toast("No internet connection")
                }
            }
        }
    }

    /**
     * Shows the dialog and enqueues the call asynchronously. The outer catch covers only
     * exceptions thrown while enqueuing, such as a null restService, and not errors in the
     * response.
     */
    private fun forgotPassword(mobileNumber: String) {
        try {
            setDialog(true)
            restService!!.forgotPassword(mobileNumber).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Retrofit leaves body() null for non-2xx responses, so those reach the
                    // generic "Somthing went wrong" toast.
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // The Gson tree is serialised to text and reparsed with org.json;
                                // optString yields "" for a missing key, so an absent message
                                // becomes "No Data found" in toast.
                                val obj = JSONObject(response.body()!!.toString())
                                val status = obj.optString("status")
                                val message = obj.optString("message")
                                // Case-insensitive match; any other status, including a missing
                                // one, shows the server message instead of navigating.
                                if (status.equals("ixdedex01",true)) {
                                    val userId = obj.optString("userid")
                                    val fragment = ResetPasswordFragment()
                                    val bundle = Bundle()
                                    bundle.putString("userid",userId)
                                    bundle.putString("mobile",mobileNumber)
                                    fragment.arguments=bundle
                                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                                    // The reset screen is added over this one rather than
                                    // replacing it, and the back stack entry lets back return to
                                    // the mobile entry form. It is committed even when the app went
                                    // to the background after the request and its state is saved.
                                    transaction.add(R.id.framlayout, fragment, "HOME")
                                    transaction.addToBackStack(null)
                                    transaction.commitAllowingStateLoss()
                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Somthing went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }
                // Called for network or conversion failures; a null throwable message falls back
                // to the generic text.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }

    /**
     * Both branches use safe calls, so calls made before the dialog is built are ignored.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.apply { show() }
        else
            dialog?.apply { dismiss() }
    }



    /**
     * The flag is cleared before dismissing, so callbacks that arrive after this point skip all UI
     * work.
     */
    override fun onDestroy() {
        isVisible = false
        setDialog(false)
        super.onDestroy()
    }


    /**
     * An empty message is replaced with "No Data found"; the stored host activity is the toast
     * context.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.count() == 0)
            mes="No Data found"
        Toast.makeText(activity, mes, Toast.LENGTH_SHORT).show()
    }
}
