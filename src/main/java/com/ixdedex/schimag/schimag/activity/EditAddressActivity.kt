/*
 * Edits an existing saved address and sends the change to the server. onCreate reads the stored
 * user from DbHelper and the AddressModel passed as the "data" extra, then fills the form from
 * both. The address type, latitude and longitude are kept in fields: the pre-fill, the radio group
 * listener and onActivityResult (after SetMapLocationActivity returns) set them, and the submit
 * handler reads them. Submit checks the network and each required field, then editAddress posts
 * the update through Retrofit. A success status returns RESULT_OK and closes the screen; isVisible
 * keeps late callbacks from touching a destroyed screen.
 */
package com.ixdedex.schimag.schimag.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.modal.AddressModel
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

class EditAddressActivity : AppCompatActivity() {
    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null
    lateinit var setLoction: TextView
    lateinit var nameEdittext: EditText
    lateinit var addressEdittext: EditText
    lateinit var streetEdittext: EditText
    lateinit var areaEdittext: EditText
    lateinit var landmarkEdittext: EditText
    lateinit var submit: Button
    lateinit var home: RadioButton
    lateinit var office: RadioButton
    lateinit var other: RadioButton
    lateinit var addressType: RadioGroup
    /**
     * "Home", "Office" or "Other"; stays null until the pre-fill or the radio group sets it, and
     * submit refuses to send while it is null.
     */
    private var addressTypeS: String? = null
    /**
     * Both coordinates are strings as received, but submit only checks that latitude is non-null
     * before sending both.
     */
    private var latitude: String? = null
    private var longitude: String? = null
    private var user: User? = null
    private var addressModel: AddressModel? = null
    private var dialog: AlertDialog? = null
    lateinit var back: ImageView
    lateinit var title: TextView
    /**
     * True from onCreate until onDestroy; it is nullable, so the callbacks compare with == true
     * rather than testing it directly.
     */
    private var isVisible: Boolean? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)
        restService = (application as MainApplication).client
        isVisible = true
        dbHelper = DbHelper(applicationContext)
        // The JSON is parsed only when non-empty, yet the name field is filled from user with a
        // non-null assertion below, so a stored user must exist when this screen opens.
        var userData: String? = dbHelper!!.getuserData()
        if (userData != null && userData.length > 0) {
            user = Gson().fromJson(userData, object : TypeToken<User?>() {}.getType())
        }
        val intent: Intent = getIntent()
        // The cast is non-nullable, so any extras must carry an AddressModel under "data";
        // editAddress also reads addressModel!!.id, so this screen only edits and never creates.
        if (intent.getExtras() != null) {
            addressModel = getIntent().getSerializableExtra("data") as AddressModel
        }
        // One progress dialog is built here and then shown or dismissed through setDialog for
        // every request.
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        dialogBuilder.setView(inflater.inflate(R.layout.progressdialog, null))
        dialog = dialogBuilder.create()
        setLoction = findViewById(R.id.tv_location)
        nameEdittext = findViewById(R.id.et_name)
        addressEdittext = findViewById(R.id.et_address)
        streetEdittext = findViewById(R.id.et_street)
        areaEdittext = findViewById(R.id.et_area)
        landmarkEdittext = findViewById(R.id.et_landmark)
        submit = findViewById(R.id.btn_next)
        home = findViewById(R.id.rb_home)
        office = findViewById(R.id.rb_office)
        other = findViewById(R.id.rb_other)
        addressType = findViewById(R.id.rg_type)
        back = findViewById(R.id.iv_back)
        title = findViewById(R.id.tv_textview)
        // The account name is the default; a name stored on the address replaces it below.
        nameEdittext.setText(user!!.name)


        if (addressModel != null) {
            home.setTextColor(Color.BLACK)
            office.setTextColor(Color.BLACK)
            other.setTextColor(Color.BLACK)
            // The match is case-sensitive. Checking a button here runs before the change listener
            // is attached, so addressTypeS is set by hand. Any other name leaves nothing checked
            // and addressTypeS null, so the user must pick a type before submitting.
            if (addressModel!!.address_name.equals("Home")) {
                home.setChecked(true)
                addressTypeS = "Home"
            } else if (addressModel!!.address_name.equals("Office")) {
                office.setChecked(true)
                addressTypeS = "Office"
            } else if (addressModel!!.address_name.equals("Other")) {
                other.setChecked(true)
                addressTypeS = "Other"
            }
            // Only longitude is tested, but both values are copied, and the label shows them as
            // "latitude: longitude", e.g. "12.97: 77.59".
            if (addressModel!!.longitude != null) {
                latitude = addressModel!!.latitude
                longitude = addressModel!!.longitude
                setLoction.setText(
                    addressModel!!.latitude.toString() + ": " + addressModel!!.longitude
                )
            }
            if (addressModel!!.name != null) {
                nameEdittext.setText(addressModel!!.name)
            }
            if (addressModel!!.door_no != null) {
                addressEdittext.setText(addressModel!!.door_no)
            }
            if (addressModel!!.street != null) {
                streetEdittext.setText(addressModel!!.street)
            }
            if (addressModel!!.area != null) {
                areaEdittext.setText(addressModel!!.area)
            }
            if (addressModel!!.landmark != null) {
                landmarkEdittext.setText(addressModel!!.landmark)
            }
        }
        back.setOnClickListener { onBackPressed() }
        setLoction.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(baseContext, SetMapLocationActivity::class.java)
                // Request code 101 is the value onActivityResult checks before it reads the
                // coordinates.
                startActivityForResult(intent, 101)
            }
        })
        // Keeps addressTypeS in step with the user's choice; an id other than the three buttons
        // leaves the previous value.
        addressType.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rb_home) {
                addressTypeS = "Home"
            } else if (checkedId == R.id.rb_office) {
                addressTypeS = "Office"
            } else if (checkedId == R.id.rb_other) {
                addressTypeS = "Other"
            }
        }

        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The connection is checked before validation. The fields are then checked in
                // order, and the first empty one shows its toast and stops the submit; landmark is
                // optional.
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    if (addressTypeS == null) {
                        toast("Select Address Type")
                        return
                    }
                    if (nameEdittext.text.toString().trim().length === 0) {
                        toast("Enter Name")
                        return
                    }
                    if (addressEdittext.text.toString().trim().length === 0) {
                        toast("Enter Door No.")
                        return
                    }
                    if (streetEdittext.text.toString().trim().length === 0) {
                        toast("Enter Street")
                        return
                    }
                    if (areaEdittext.text.toString().trim().length === 0) {
                        toast("Enter Area")
                        return
                    }
                    if (latitude == null) {
                        toast("Select Map Location")
                        return
                    }
                    // The values are sent as typed; trimming is used only for the emptiness
                    // checks.
                    editAddress(
                        nameEdittext.text.toString(),
                        addressEdittext.text.toString(),
                        streetEdittext.text.toString(),
                        areaEdittext.text.toString(),
                        landmarkEdittext.text.toString()
                    )
                } else
                    toast("No internet connection")
            }
        })
    }

    private fun editAddress(
        name: String, doorno: String, street: String, area: String, landmark: String
    ) {
        try {
            // The dialog is shown before the call is built, so the catch below can dismiss it if
            // building the call throws.
            setDialog(true)
            // The empty string fills a parameter slot the form has no field for; addressModel!!.id
            // names the record the server should update.
            var call: Call<JsonObject> = restService!!.editAddress(
                addressTypeS,
                user!!.id,
                name,
                doorno,
                street,
                area,
                "",
                landmark,
                latitude,
                longitude,
                addressModel!!.id
            )
            // enqueue runs the request off the main thread, and Retrofit on Android posts these
            // callbacks back to the main thread, so the views can be touched here.
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Skips all UI work once onDestroy has cleared the flag.
                    if (isVisible == true) {
                        if (dialog != null && dialog!!.isShowing()) {
                            setDialog(false)
                        }
                        try {
                            if (response.body() != null) {
                                // The Gson JsonObject is turned back into text and parsed with
                                // org.json. optString returns "" for a missing key, so a missing
                                // message turns into "No Data found" in toast.
                                var mainObject = JSONObject(response.body().toString())
                                val status: String? = mainObject.optString("status")
                                val message: String? = mainObject.optString("message")
                                // "ixdedex01" is the server's success status
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    toast(message)
                                    val intent = Intent()
                                    // RESULT_OK with an empty intent tells the caller the edit
                                    // succeeded; it carries no data.
                                    setResult(RESULT_OK, intent)
                                    finish()
                                } else {
                                    toast(message)
                                }
                            } else {
                                // Retrofit gives a null body for non-2xx responses, so server
                                // errors end up here.
                                toast("Failed")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Somthing went wrong")
                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        if (dialog != null && dialog!!.isShowing()) {
                            setDialog(false)
                        }
                        toast("Somthing went wrong")
                    }
                }

            })
        } catch (e: Exception) {
            e.printStackTrace()
            // Covers exceptions thrown while building the call, such as a null restService, user
            // or addressModel, before any callback exists.
            if (isVisible == true) {
                if (dialog != null && dialog!!.isShowing()) {
                    setDialog(false)
                }
                toast("Somthing went wrong")
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 101 with RESULT_OK are used. The extras are
        // force-unwrapped, so the map screen must return "lat" and "lan" as strings.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            latitude = data!!.extras!!.getString("lat")
            longitude = data!!.extras!!.getString("lan")
            // This overwrites any coordinates from the pre-fill, so the new location is the one
            // submitted.
            setLoction.setText(latitude + ": " + longitude)
        }
    }

    /**
     * The safe calls make this do nothing if the dialog was never created.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    public override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Callers must pass non-null text; an empty message is replaced so the toast is never blank.
     */
    private fun toast(mes: String?) {
        var mes = mes
        if (mes!!.length === 0)
            mes = "No Data found"
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so that network callbacks still pending see the screen as
        // gone and do nothing; the progress dialog they would have dismissed is dismissed here.
        isVisible = false
        dialog?.dismiss()
        super.onDestroy()
    }
}
