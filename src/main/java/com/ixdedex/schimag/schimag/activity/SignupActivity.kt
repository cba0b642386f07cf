/*
 * Runs a sign-up flow. The form is checked, then sent to the backend through ApiService. If the
 * reply status matches, a full-screen OTP dialog opens and Firebase phone verification starts. The
 * code is either picked up automatically or typed by the user, then used to sign in with Firebase.
 * A second backend call confirms the stored customer id. After that, the user is saved through
 * DbHelper and FetchLocationActivity starts in a fresh task. The steps are linked by shared
 * fields: userid, mVerificationId and mResendToken. The isVisible flag stops late network
 * callbacks from touching the UI once the activity is destroyed.
 */
package com.ixdedex.schimag.schimag.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.modal.User
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.DbHelper
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuth.AuthStateListener
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

class SignupActivity : AppCompatActivity() {
    internal var signup: Button? = null
    internal var close: ImageView? = null
    internal var username: EditText? = null
    internal var mobile: EditText? = null
    internal var email: EditText? = null
    private var dbHelper: DbHelper? = null
    internal var password: EditText? = null
    internal var confirmpassword: EditText? = null
    /**
     * Set only in onCodeSent. While it is still null, a typed OTP is refused with a "verification
     * ID not found" toast.
     */
    private var mVerificationId: String? = null
    private var auth: FirebaseAuth? = null
    /**
     * Saved from onCodeSent and handed back to the resend request so Firebase treats it as a
     * resend.
     */
    private var mResendToken: ForceResendingToken? = null
    private var authListener: AuthStateListener? = null
    private var restService: ApiService? = null
    private var dialog: AlertDialog? = null
    var bottomsheet: Dialog? = null
    private var progressBarOtp: ProgressBar? = null
    /**
     * True from onCreate until onDestroy. Callbacks compare it with == true, so the null value
     * before onCreate also counts as not visible.
     */
    private var isVisible:Boolean? = null
    /**
     * The customerid from the signup reply. verifiyOtpFirebase needs it later, and it becomes the
     * id of the saved User.
     */
    private var userid:String? = null
    private var mobileS:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        isVisible = true
        // The cast requires the application class to be MainApplication, otherwise it throws
        // ClassCastException.
        restService = (application as MainApplication).client
        dbHelper = DbHelper(applicationContext)
        // One progress dialog is built here and reused by every setDialog call.
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.progressdialog, null)
        builder.setView(view)
        dialog = builder.create()

        auth = FirebaseAuth.getInstance()
        close = findViewById(R.id.iv_close)
        signup = findViewById(R.id.btn_signup)
        username = findViewById(R.id.et_username)
        mobile = findViewById(R.id.et_mobile)
        email = findViewById(R.id.et_email)
        password = findViewById(R.id.et_password)
        confirmpassword = findViewById(R.id.et_confirm_password)

        close?.setOnClickListener { onBackPressed() }
        // Checks run in order and only the first failure is shown: with both username and email
        // empty, only "Enter username" appears. Emptiness is tested on trimmed text, so spaces
        // alone count as empty. The password match compares untrimmed text, so "abc " and "abc" do
        // not match.
        signup!!.setOnClickListener(View.OnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (username!!.text.toString().trim().isEmpty()) {
                    toast("Enter username")
                } else if (email!!.text.toString().trim().isEmpty()) {
                    toast("Enter Email")
                } else if (mobile!!.text.toString().trim().isEmpty()) {
                    toast("Enter Mobile")
                } else if (password!!.text.toString().trim().isEmpty()) {
                    toast("Enter Password")
                } else if (password!!.text.toString() != confirmpassword!!.text.toString()) {
                    toast("Enter Password & Confirm password not matching")
                }else {
                        mobileS = mobile!!.text.toString()
                        // The mobile text is sent as typed, without trimming.
                        postData(mobile!!.text.toString())
                }
            } else {
                toast("No internet connection")
            }
        })

    }





    private fun postData(mobile: String) {
        try {
            // The dialog is shown before the call is queued. Each callback path and the catch
            // block dismiss it, but only while isVisible is true.
            setDialog(true)
            val call = restService!!.signup(
                username!!.text.toString(), email!!.text.toString(), mobile, password!!.text.toString()
            )

            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible==true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // The Gson body is turned back into a string and parsed with
                                // org.json. optString returns "" for a missing key, and toast then
                                // shows "No Data found" instead.
                                val result = response.body()!!.toString()
                                val resultObj = JSONObject(result)
                                val status = resultObj.optString("status")
                                val msg = resultObj.optString("message")
                                // Only a status equal to ixdedex01, ignoring case, moves on to
                                // OTP. Any other status just shows the server message.
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    toast(msg)
                                    userid = resultObj.optString("customerid")
                                    otpVerfication(userid!!,mobile)
                                } else {
                                    toast(msg)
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
                    if (isVisible==true) {
                        setDialog(false)
                        Log.e("dd", call.request().toString())
                        toast(t.message ?: "Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible==true) {
                setDialog(false)
                toast(e.message!!)
            }
        }

    }




    /**
     * Builds the OTP dialog, starts phone verification at once and wires the close, resend and
     * next buttons. The dialog is shown only after the listeners and layout are set.
     */
    fun otpVerfication(userid:String,mobileS:String) {

            bottomsheet = Dialog(this@SignupActivity, R.style.BottomDialogs)
            val layoutInflater = layoutInflater
            val view = layoutInflater.inflate(R.layout.otp_popup, null)
            val otpEdittext = view.findViewById<EditText>(R.id.et_otp)
            val next = view.findViewById<Button>(R.id.btn_next)
        progressBarOtp = view.findViewById(R.id.progressbar)
            val close = view.findViewById<ImageView>(R.id.iv_close)
        val resend = view.findViewById<TextView>(R.id.tv_resend)
        // Hidden at first. onCodeAutoRetrievalTimeOut makes it visible once the timeout ends.
        resend.visibility = View.GONE

        // The typed digits get +91 in front, the timeout is 60 seconds, and mCallbacks is called
        // on the main thread. That lets the callbacks touch views directly.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            "+91$mobileS",
            60L,
            TimeUnit.SECONDS,
            TaskExecutors.MAIN_THREAD,
            mCallbacks
        )



        // Asks for confirmation first. "Yes" closes both the confirmation and the OTP dialog,
        // while "No" closes only the confirmation.
        close.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(this@SignupActivity)
                .setMessage("Are you sure to cancel OTP verification?")
                .setPositiveButton(
                    "Yes",
                    DialogInterface.OnClickListener { dialog, which ->
                        bottomsheet!!.dismiss()
                        dialog.dismiss()
                    })
                .setNegativeButton(
                    "No",
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                .show()
        }


        resend.setOnClickListener(){
            resend.visibility = View.GONE
            // Uses a 30-second timeout and passes mResendToken. The link is hidden again until the
            // next timeout shows it.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+91$mobileS",
                30L,
                TimeUnit.SECONDS,
                TaskExecutors.MAIN_THREAD,
                mCallbacks,
                mResendToken
            )
        }

            // Needs network and a non-empty trimmed code; the untrimmed text is what gets
            // verified. The progress bar shown here is hidden later, either by the sign-in
            // completion or by the missing-id branch in verifyVerificationCode.
            next.setOnClickListener {
                if (NetworkUtil().isNetworkAvailable(this@SignupActivity)) {
                    if (otpEdittext.text.toString().trim()
                            .isNotEmpty())  {
                         progressBarOtp!!.visibility = View.VISIBLE
                        verifyVerificationCode(otpEdittext.text.toString())
                    } else {
                        toast("Enter OTP")
                    }
                } else {
                    toast("No internet connection")
                }
            }

            bottomsheet!!.setContentView(view)
            // Back and outside touches cannot dismiss the dialog, so the close button's
            // confirmation is the only way out.
            bottomsheet!!.setCancelable(false)

            if (bottomsheet?.window != null) {
                // MATCH_PARENT in both directions makes the dialog fill the screen.
                bottomsheet!!.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            bottomsheet!!.show()

    }

    /**
     * Created as a property when the activity is constructed, so it exists before any
     * verifyPhoneNumber call. The first request and resends share it.
     */
    private val mCallbacks: OnVerificationStateChangedCallbacks = object :
        OnVerificationStateChangedCallbacks() {
        // If an SMS code came with the credential, it goes through verifyVerificationCode, which
        // also needs mVerificationId. Without a code, the credential is used for sign-in directly.
        override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
            val code = phoneAuthCredential.smsCode
            if (code != null) {
                verifyVerificationCode(code)
            } else {
                signInWithPhoneAuthCredential(phoneAuthCredential)
            }
        }

        // Shows the Firebase message only. No other state is changed.
        override fun onVerificationFailed(e: FirebaseException) {
            Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
        }

        override fun onCodeSent(s: String, forceResendingToken: ForceResendingToken) {
            super.onCodeSent(s, forceResendingToken)
            // Each resend overwrites the id and token, so the latest pair is the one used.
            mVerificationId = s
            mResendToken = forceResendingToken
        }

        override fun onCodeAutoRetrievalTimeOut(s: String) {
            // The resend view is found through the dialog. If bottomsheet or the view is null, the
            // call chain does nothing.
            bottomsheet?.findViewById<TextView>(R.id.tv_resend)?.visibility = View.VISIBLE
        }

    }

    private fun verifyVerificationCode(otp: String) {
        //creating the credential
        if (mVerificationId != null) {
            // Combines the stored verification id with the entered code into a credential.
            val credential: PhoneAuthCredential =
                PhoneAuthProvider.getCredential(mVerificationId!!, otp)
            //signing the user
            signInWithPhoneAuthCredential(credential)
        } else {
            progressBarOtp?.visibility = View.GONE
            toast("verification ID not found")
        }

    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // The listener is registered with this activity, so the Task API drops it when the
        // activity stops.
        auth!!.signInWithCredential(credential).addOnCompleteListener(this@SignupActivity,
            object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    progressBarOtp?.visibility = View.GONE
                    if (task.isSuccessful) {
                        verifiyOtpFirebase()



                    } else {
                        // The default message, replaced only when the failure is
                        // FirebaseAuthInvalidCredentialsException, such as a wrong code.
                        var message = "Somthing is wrong, we will fix it soon..."
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            message = "Invalid code entered..."
                        }
                        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Tells the backend that verification passed for userid. On a matching status, it builds a
     * User from userid and the current form text and saves it as JSON. It then opens
     * FetchLocationActivity.
     */
    private fun verifiyOtpFirebase() {
        try {
            setDialog(true)
            val call = restService!!.verifyOtpFirebase(userid!!)
            call.enqueue(object: Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val result = response.body()!!.toString()
                                val resultObj = JSONObject(result)
                                val status = resultObj.optString("status")
                                val msg = resultObj.optString("message")
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    toast(msg)
                                  val userLogindata = User()
                                    userLogindata.setId(userid)
                                    userLogindata.setName(username!!.text.toString())
                                    userLogindata.setEmail(email!!.text.toString())
                                    userLogindata.setPhone(mobile!!.text.toString())
                                    // The TypeToken supplies User's type to toJsonTree. The
                                    // resulting JSON text is what DbHelper stores.
                                    val jsonElement = Gson().toJsonTree(userLogindata,
                                        object : TypeToken<User>() {}.type)
                                    dbHelper!!.insertUserData(jsonElement.toString())

                                    val restartIntent =
                                        Intent(baseContext, FetchLocationActivity::class.java)
                                    // CLEAR_TASK with NEW_TASK clears the current task, so Back
                                    // from FetchLocationActivity cannot return to this screen.
                                    restartIntent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(restartIntent)



                                } else {
                                    toast(msg)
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
                    if (isVisible
                        == true) {
                        setDialog(false)
                        toast(t.message ?: "Somthing went wrong")
                    }
                }

            })

        } catch (e: java.lang.Exception) {
            e.printStackTrace()

            if (isVisible == true) {
                setDialog(false)
                toast(e.message!!)
            }
        }
    }


    /**
     * Null-safe on the dialog, so it works even if onCreate has not built it.
     */
    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    /**
     * isVisible is cleared before anything else so that pending Retrofit callbacks skip their UI
     * work. Both dialogs are closed while the activity's window still exists.
     */
    override fun onDestroy() {
        isVisible = false
        dialog?.dismiss()
        bottomsheet?.dismiss()
        super.onDestroy()
    }

    /**
     * Never shows an empty toast: "" becomes "No Data found". For example, a reply with no message
     * key ends up showing that text.
     */
    private fun toast(mes:String){
        var message = ""
        if (mes.isEmpty()){
            message = "No Data found"
        }else{
            message = mes
        }
        Toast.makeText(applicationContext,message, Toast.LENGTH_SHORT).show()
    }
}
