/*
 * Resets a forgotten password by proving ownership of a phone number with Firebase phone
 * verification and then sending the new password to the app's backend. onViewCreated reads the
 * "userid" and "mobile" arguments, starts verification and wires the buttons. mCallbacks stores
 * the verification id when the SMS is sent, and submit turns the typed code into a credential that
 * signInWithPhoneAuthCredential checks before reset posts to ApiService. Resending goes through
 * forgotpassword and a 30-second timer that gates the resend link by its text. The isVisible flag,
 * cleared in onDestroy, keeps late network callbacks from touching the UI.
 */
package com.ixdedex.schimag.schimag.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.ForgotPassActivity
import com.ixdedex.schimag.schimag.activity.SplashActivity
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.JsonObject

import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordFragment : Fragment() {
    /**
     * Taken from MainApplication.client in onViewCreated and dereferenced with !! in both network
     * methods, so those calls throw if it was never set.
     */
    private var restService: ApiService? = null
    /**
     * Only tested for null in reset; its value is not sent in the request.
     */
    private var userId: String? = null
    /**
     * Number without a country code: "+91" is prepended for Firebase, while the backend calls
     * receive it as is.
     */
    private var mobile: String? = null
    internal var otp: EditText? = null
    internal var password: EditText? = null
    internal var confirmPassword: EditText? = null
    internal var submit: Button? = null
    /**
     * Set with a nullable cast, so a host that is not a ForgotPassActivity throws
     * ClassCastException in onViewCreated.
     */
    private var activity:ForgotPassActivity? = null
    /**
     * Progress dialog built from the progressdialog layout and toggled only through setDialog.
     */
    private var dialog: AlertDialog? = null
    lateinit var progressBar: ProgressBar
    lateinit var close:ImageView
    /**
     * Network callbacks compare with == true, so both false and the initial null count as not
     * visible.
     */
    private var isVisible:Boolean? = null
    internal var resendOtp: TextView? = null
    private var auth: FirebaseAuth? = null
    private var authListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Stays null until onCodeSent fires; until then verifyVerificationCode refuses to build a
     * credential.
     */
    private var mVerificationId: String? = null
    private var mResendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Holds the countdown started by timer() so onDestroy can cancel it.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_resetpassword,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isVisible = true
        activity = getActivity() as ForgotPassActivity?
        restService = (activity?.application as MainApplication).client
        val mBuilder = AlertDialog.Builder(activity)
        val mView = layoutInflater.inflate(R.layout.progressdialog, null)
        mBuilder.setView(mView)
        dialog = mBuilder.create()

        // Missing arguments or missing keys leave userId and mobile null, which later produces the
        // "not found" toasts.
        val arg = arguments
        if (arg!=null){
            userId = arg.getString("userid")
            mobile = arg.getString("mobile")
        }

        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            activity?.currentFocus?.windowToken,
            0
        )

        auth = FirebaseAuth.getInstance()
        otp = view.findViewById(R.id.et_otp)
        password = view.findViewById(R.id.et_password)
        confirmPassword = view.findViewById(R.id.et_confirmpassword)
        resendOtp = view.findViewById(R.id.tv_resend)
        submit = view.findViewById(R.id.btn_submit)
        progressBar = view.findViewById(R.id.progressbar)
        close = view.findViewById(R.id.iv_close)

        // Closing just delegates to the host activity's back handling.
        close.setOnClickListener {
            activity?.onBackPressed()
        }

        resendOtp?.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(activity))
            {
                // The text equals "Resend" only after the timer's onFinish; during the countdown
                // it reads like "Resend in 12", so taps are ignored.
                if (resendOtp?.text.toString() == "Resend") {
                    if (mobile != null)
                        // This asks the backend for a new code; it does not start Firebase
                        // verification again, so mVerificationId keeps its earlier value.
                        forgotpassword(mobile!!)
                    else
                        toast("Mobile not found,enter again")
                }
            }else{
                toast("No internet connection")
            }
        }
        // The link starts hidden.
        resendOtp?.visibility = View.GONE

        // Starts phone verification for the mobile number with a fixed "+91" prefix and a 60
        // second timeout; results are delivered to mCallbacks on the main thread. mCallbacks is a
        // property initializer, so it is already set when this runs. Without a mobile argument
        // nothing is started and the user is sent back to enter it.
        if (mobile != null)
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+91" + mobile,
                60,
                TimeUnit.SECONDS, TaskExecutors.MAIN_THREAD, mCallbacks
            )
        else
            toast("Mobile not found,enter again")

        // Checks run in order and only the first failure is shown: an empty code, then an empty
        // password, then a mismatch. An empty confirmation with a filled password therefore
        // reports a mismatch.
        submit?.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(activity)) {
                if (otp?.text.toString().isEmpty()) {
                    Toast.makeText(activity, "Enter OTP", Toast.LENGTH_SHORT).show()
                } else if (password?.text.toString().isEmpty()) {
                    Toast.makeText(activity, "Enter password", Toast.LENGTH_SHORT).show()
                }else if (password?.text.toString() != confirmPassword?.text.toString()) {
                    Toast.makeText(activity, "Password & confirm password not match", Toast.LENGTH_SHORT).show()
                }else {
                    verifyVerificationCode(otp!!.text.toString())
                }
            }
            else{
                toast("No internet connection")
            }
        }

    }

    /**
     * Pairs the typed code with the id from onCodeSent; a submit before the SMS is sent only shows
     * a toast.
     */
    private fun verifyVerificationCode(otp: String) {
        if(mVerificationId!=null) {
            val credential = PhoneAuthProvider.getCredential(mVerificationId!!, otp)
            signInWithPhoneAuthCredential(credential)
        }else
            toast("verification ID not found")
    }

    /**
     * A successful Firebase sign-in is the proof that the code matches; the listener is bound to
     * the activity, so it is dropped when the activity stops.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        if (activity != null) {
            getActivity()?.let {
                auth!!.signInWithCredential(credential)
                    .addOnCompleteListener(it) { task ->
                        if (task.isSuccessful) {
                            // The fields are read again at completion, so edits made while sign-in
                            // was pending are what get sent.
                            reset(otp?.text.toString(), password?.text.toString())
                        } else {
                            var message = "Somthing is wrong, we will fix it soon..."
                            // A wrong or expired code surfaces as
                            // FirebaseAuthInvalidCredentialsException; every other failure gets
                            // the generic text.
                            if (task.exception is FirebaseAuthInvalidCredentialsException) {
                                message = "Invalid code entered..."
                            }
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        }
                    }
            }
        }
    }

    /**
     * The dialog is shown first; an exception while building or enqueueing the call is caught, and
     * the dialog is closed again if the fragment is still alive.
     */
    private fun reset(otp: String,newpassword:String) {
        try {
            setDialog(true)

            // No request is made when the arguments gave no userid, because call stays null and
            // enqueue is skipped; the dialog is then closed again. The request itself sends
            // mobile, not userId.
            val call: Call<JsonObject>? = userId?.let { restService!!.resetPassword(mobile,otp,newpassword) }
            if (call == null) {
                setDialog(false)
                toast("User not found,enter again")
            }

            call?.enqueue(object : Callback<JsonObject> {


                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    // After onDestroy the response is dropped entirely, including the dialog
                    // dismissal.
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {

                                // The Gson object is reparsed as org.json to use optString, which
                                // yields "" for a missing key; toast then shows "No Data found".
                                val obj = JSONObject(response.body()!!.toString())

                                val status = obj.optString("status")
                                val message = obj.optString("message")

                                // Only the status "ixdedex01" counts as success; any other status
                                // shows the server's message.
                                if (status.equals("ixdedex01", ignoreCase = true)) {

                                    // The success dialog is not cancelable, so Close is the only
                                    // way on. Close restarts at SplashActivity with
                                    // CLEAR_TASK|NEW_TASK, which removes the current activities
                                    // from the task.
                                    activity?.let {
                                        androidx.appcompat.app.AlertDialog.Builder(it)
                                            .setMessage(message)
                                            .setCancelable(false)

                                            .setPositiveButton("Close") { dialog, _ ->
                                                val intent =
                                                    Intent(activity, SplashActivity::class.java)
                                                intent.flags =
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                                startActivity(intent)
                                                dialog.dismiss()

                                            }
                                            .show()
                                    }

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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        // A throwable without a message falls back to the generic text.
                        toast(t.message ?: "Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                e.message?.let { toast(it) }
            }
        }
    }

    /**
     * Asks the backend to send a code to mobileNumber and starts the resend countdown when it
     * reports success. It follows the same pattern as reset: dialog, isVisible guard, and
     * "ixdedex01" as the success status.
     */
    private fun forgotpassword(mobileNumber: String) {
        try {
            setDialog(true)

            restService!!.forgotPassword(mobileNumber).enqueue(object : Callback<JsonObject> {

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {

                                val obj = JSONObject(response.body()!!.toString())

                                val status = obj.optString("status")
                                val message = obj.optString("message")

                                if (status.equals("ixdedex01", ignoreCase = true)) {

                                    // A successful resend restarts the 30-second wait before
                                    // another resend is allowed.
                                    timer()

                                } else {
                                    // Any other status shows the server's message, or "No Data
                                    // found" when it is empty.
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
                e.message?.let { toast(it) }
            }
        }
    }

    /**
     * Safe to call before onViewCreated only because the null dialog is skipped by the safe calls.
     */
    fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    /**
     * Does nothing without a mobile number. It counts 30000 ms in 1000 ms ticks, and onTick uses
     * integer division, so 29500 ms left shows "Resend in 29".
     */
    private fun timer() {
        if (mobile != null) {
            countDownTimer = object : CountDownTimer(30000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (resendOtp != null) {
                        resendOtp?.setTextColor(Color.DKGRAY)
                        resendOtp?.text = "Resend in " + millisUntilFinished / 1000
                    }
                }

                override fun onFinish() {
                    if (resendOtp != null) {
                        // Restoring exactly "Resend" is what re-enables the click branch, because
                        // it compares this text.
                        resendOtp?.text = "Resend"
                        resendOtp?.setTextColor(Color.parseColor("#f4670d"))
                    }
                }
            }.start()
        }
    }

    /**
     * Cleared before super so the network callbacks above stop touching the UI from this point on;
     * the resend countdown is cancelled too.
     */
    override fun onDestroy() {
        // Set before super so that checks run during or after destruction already see false.
        isVisible = false
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Firebase verification events are delivered here on the main thread, as requested in
     * verifyPhoneNumber.
     */
    private val mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
            phoneAuthCredential.smsCode
        }

        override fun onVerificationFailed(e: FirebaseException) {
            // Shows Firebase's error text, for example for a malformed number; mVerificationId
            // stays null, so submit keeps refusing.
            Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
        }

        override fun onCodeSent(
            s: String,
            forceResendingToken: PhoneAuthProvider.ForceResendingToken
        ) {
            super.onCodeSent(s, forceResendingToken)
            // A later onCodeSent overwrites the id, so the newest SMS's id is the one verified.
            mVerificationId = s
            mResendToken = forceResendingToken


        }
    }

    /**
     * Shared by every path: an empty message becomes "No Data found". It uses the stored activity
     * as the Toast context.
     */
    fun toast(mes:String){

        val message = if(mes.isNullOrEmpty()) "No Data found" else mes

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

}
