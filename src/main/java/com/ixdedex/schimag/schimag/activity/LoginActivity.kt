/*
 * Runs the login screen: it fills the fields from saved preferences, checks connectivity and input
 * on each tap, then posts the credentials through the application's Retrofit client while a
 * progress dialog is shown. A success reply is turned into a User, stored through DbHelper, and
 * opens MainActivity as a fresh task, while any other reply, failure or exception only shows a
 * toast. The isVisible flag is shared state: onCreate sets it, onDestroy clears it, and each
 * network callback checks it before touching the dialog or toasts.
 */
package com.ixdedex.schimag.schimag.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.modal.User
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.DbHelper
import com.ixdedex.schimag.schimag.utils.GlobalData
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    private var restService: ApiService? = null
    /**
     * Stays true from onCreate until onDestroy, so callbacks that arrive after the screen is gone
     * skip all UI work.
     */
    private var isVisible: Boolean? = null

    internal var login: Button? = null
    internal var remember: CheckBox? = null
    internal var forgotpass: TextView? = null
    internal var username: EditText? = null
    internal var password: EditText? = null

    private var dbHelper: DbHelper? = null
    /**
     * Built once in onCreate from the progressdialog layout and reused for every request by
     * setDialog.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        isVisible = true
        val application = application as MainApplication
        restService = application.client
        dbHelper = DbHelper(applicationContext)
        val dialogBuilder = AlertDialog.Builder(this)
        val layout = layoutInflater.inflate(R.layout.progressdialog, null)
        dialogBuilder.setView(layout)
        dialog = dialogBuilder.create()

        login = findViewById(R.id.btn_login)
        remember = findViewById(R.id.cb_save)
        forgotpass = findViewById(R.id.tv_forgot)
        username = findViewById(R.id.et_username)
        password = findViewById(R.id.et_password)
        val sharedPreferences = getSharedPreferences(
                "remember", Context.MODE_PRIVATE)
        val email = sharedPreferences.getString("email", "")
        // Prefill needs both values to be non-empty, so a saved email with an empty unsealed
        // password leaves the fields blank and the checkbox unchecked.
        val pass = GlobalData.unseal(sharedPreferences.getString("password", ""))

        if (email!!.isNotEmpty()) {
            if (pass!!.isNotEmpty()) {
                username!!.setText(email)
                password!!.setText(pass)
                remember!!.isChecked = true
            }
        }

        login?.setOnClickListener {
            val check = NetworkUtil().isNetworkAvailable(applicationContext)
            if (check) {
                // Only the trimmed text is checked here, so "  " counts as empty, but postData
                // later sends the untrimmed text.
                if (username!!.text.toString().trim().isEmpty()) {
                    toast("Enter Email")
                } else if (password!!.text.toString().trim().isEmpty()) {
                    toast("Enter Password")
                } else {
                    postData()
                }
            } else {
                toast("No internet connection")
            }
        }
        forgotpass?.setOnClickListener { startActivity(Intent(baseContext, ForgotPassActivity::class.java)) }
    }

    /**
     * Shows the dialog before enqueueing, and every exit path (response, failure or a thrown
     * exception) dismisses it again while the screen is still alive.
     */
    private fun postData() {
        try {
            setDialog(true)
            restService!!.login(username!!.text.toString(), password!!.text.toString()).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // With no live screen the reply is dropped, including the database write and
                    // the navigation below.
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            val body = response.body()
                            // A null body (for example from a non-2xx response) gets the generic
                            // message instead of being parsed.
                            if (body != null) {
                                val jsonObj = JSONObject(body.toString())
                                val status = jsonObj.optString("status")
                                // optString gives "" for a missing key, which toast turns into "No
                                // Data found".
                                val message = jsonObj.optString("message")
                                // "ixdedex01" marks a successful login
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    toast(message)
                                    val id = jsonObj.optString("id")
                                    val uusername = jsonObj.optString("username")
                                    val email = jsonObj.optString("email")
                                    val mobile = jsonObj.optString("mobile")
                                    jsonObj.optString("key")
                                    val user = User()
                                    user.id = id
                                    user.email = email
                                    user.phone = mobile
                                    user.name = uusername
                                    // The User is serialized to a JSON tree so its text form can
                                    // go straight into the database.
                                    val jsonElement = Gson().toJsonTree(user, object : TypeToken<User>() {}.type)

                                    // When unchecked, empty strings are saved instead of the typed
                                    // credentials.
                                    if (remember!!.isChecked) {
                                        GlobalData.saveLoginDetails(applicationContext, username!!.text.toString(), password!!.text.toString())
                                    } else {
                                        GlobalData.saveLoginDetails(applicationContext, "", "")
                                    }
                                    dbHelper!!.insertUserData(jsonElement.toString())
                                    val intent = Intent(baseContext, MainActivity::class.java)
                                    // CLEAR_TASK with NEW_TASK empties the back stack, so Back
                                    // from MainActivity does not return to this screen.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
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

                // Network and conversion errors land here; a null message falls back to the
                // generic text.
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
                toast(e.message!!)

            }
        }

    }

    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    /**
     * Clears the flag before dismissing, so any callback still in flight sees the screen as gone.
     */
    override fun onDestroy() {
        isVisible = false
        dialog?.dismiss()
        super.onDestroy()
    }

    private fun toast(mes: String) {
        // An empty message, such as a missing "message" field, is shown as "No Data found".
        val text = if (mes.isEmpty()) "No Data found" else mes
        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
