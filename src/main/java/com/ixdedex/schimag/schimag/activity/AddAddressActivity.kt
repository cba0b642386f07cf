/*
 * Collects a name, door number, street, area, optional landmark, address type and map position,
 * then posts them with ApiService.addAddress. onCreate loads the stored user JSON from DbHelper,
 * builds a reusable progress dialog and wires the views. Both the location text and the map prompt
 * start SetMapLocationActivity with request code 101, and onActivityResult copies the returned
 * latitude, longitude and address into fields. The submit button checks the network and each field
 * in turn before calling addAddress, which returns RESULT_OK and finishes when the server reports
 * success. The isVisible flag stops Retrofit callbacks from touching the UI after onDestroy.
 */
package com.ixdedex.schimag.schimag.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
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

class AddAddressActivity : AppCompatActivity() {
    /**
     * Taken from MainApplication in onCreate; addAddress dereferences it with !!, so onCreate must
     * have run first.
     */
    private var restService: ApiService? = null

    lateinit var title: TextView

    lateinit var submit: Button
    lateinit var addressEdittext: EditText
    lateinit var areaEdittext: EditText
    lateinit var streetEdittext: EditText
    lateinit var nameEdittext: EditText
    lateinit var landmarkEdittext: EditText
    lateinit var back: ImageView
    lateinit var home: RadioButton
    lateinit var office: RadioButton
    lateinit var other: RadioButton
    lateinit var setLoction : TextView
    lateinit var addressType: RadioGroup

    /**
     * Sent as the address type; it stays "Home" if the user never changes the radio group.
     */
    var addressTypeS = "Home"


    /**
     * Set to true in onCreate and false in onDestroy; callbacks compare it with true, so they do
     * nothing once the activity is destroyed.
     */
    private var isVisible: Boolean? = null
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    private var user: User? = null
    /**
     * Stays null until a map result arrives; submit uses a null value here to demand a map
     * location.
     */
    var latitude: String? = null
    private var longitude: String? = null
    private var address : String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)
        restService = (application as MainApplication).client
        isVisible = true
        dbHelper = DbHelper(applicationContext)
        val userData = dbHelper!!.getuserData()
        if (userData != null) {
            if (userData.isNotEmpty()) {
                user = Gson().fromJson(userData,
                    object : TypeToken<User>() {
                    }.type
                )
            }
        }
        // Built once here and then only shown or hidden through setDialog, so every request reuses
        // the same progress view.
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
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

        back.setOnClickListener {
            onBackPressed()
        }

        // Request code 101 is the only code onActivityResult handles.
        setLoction.setOnClickListener(View.OnClickListener {
            val intent = Intent(baseContext, SetMapLocationActivity::class.java)
            startActivityForResult(intent, 101)
        })

        // Maps the checked radio id to the literal string the server receives; an id outside the
        // three leaves the previous value.
        addressType.setOnCheckedChangeListener { _, i ->
            if (i == R.id.rb_home) {
                addressTypeS = "Home"
            } else if (i == R.id.rb_office) {
                addressTypeS = "Office"
            } else if (i == R.id.rb_other) {
                addressTypeS = "Other"
            }
        }

        home.setTextColor(Color.BLACK)
        office.setTextColor(Color.BLACK)
        other.setTextColor(Color.BLACK)

        nameEdittext.setText(user!!.name)


        // Checks run in form order and stop at the first failure, which shows one toast; landmark
        // is never checked, and the map location is checked last.
        submit.setOnClickListener {
            if(NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (addressTypeS == null) {
                    toast("Select Address Type Home/Office/Other")
                } else if (nameEdittext.text.toString().trim().isEmpty()) {
                    toast("Enter Name")
                } else if (addressEdittext.text.toString().trim().isEmpty()) {
                    toast("Enter Door No.")
                } else if (streetEdittext.text.toString().trim().isEmpty()) {
                    toast("Enter Street")
                } else if (areaEdittext.text.toString().trim().isEmpty()) {
                    toast("Enter Area")
                } else if (latitude == null) {
                    AlertDialog.Builder(this)
                        .setTitle("Map Location")
                        .setMessage("Select Map Location")
                        .setPositiveButton("Okay", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                val intent = Intent(baseContext, SetMapLocationActivity::class.java)
                                startActivityForResult(intent, 101)

                                // Dismisses the prompt after the map screen is launched, so the
                                // prompt is closed by the time the result comes back.
                                dialog!!.dismiss()
                            }
                        })
                        .show()
                } else {
                    addAddress(
                        nameEdittext.text.toString(),
                        addressEdittext.text.toString(),
                        streetEdittext.text.toString(),
                        areaEdittext.text.toString(),
                        landmarkEdittext.text.toString()
                    )
                }
            }else{
                toast("No internet connection")
            }
        }
    }



    /**
     * The form's name field arrives as address_name, and the arguments keep this order in the API
     * call. The progress dialog opens before the request is queued, and the success or failure
     * callback closes it.
     */
    fun addAddress(
        address_name: String,
        door_number: String,
        street_name: String,
        area_name: String,
        landmark: String
    ) {
        // Catches exceptions thrown before the request is queued, such as a null restService or
        // user, and shows the same generic toast as a network failure.
        try {
            setDialog(true)
            restService!!.addAddress(
                addressTypeS,
                user!!.id,
                address_name,
                door_number,
                street_name,
                area_name,
                "",
                landmark, latitude, longitude
            ).enqueue(object :
                Callback<JsonObject> {
                // Called when the request could not complete or its body could not be converted;
                // it hides the progress dialog and shows a generic message.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        if (dialog != null) {
                            if (dialog!!.isShowing) {
                                setDialog(false)
                            }
                        }
                        toast("Something went wrong")
                    }
                }

                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (isVisible == true) {
                        if (dialog != null) {
                            if (dialog!!.isShowing) {
                                setDialog(false)
                            }
                        }
                        var status: String
                        var message: String
                        try {
                            // Retrofit gives a null body for non-2xx responses, and that case
                            // shows "Failed".
                            if (response.body() != null) {
                                // The Gson JsonObject is turned back into text and parsed with
                                // org.json so optString can be used; missing keys become empty
                                // strings, which toast turns into "No Data found".
                                val sourceResponse: String = response.body().toString()
                                val mainResponse = JSONObject(sourceResponse)
                                status = mainResponse.optString("status")
                                message = mainResponse.optString("message")
                                // Only this status, compared case-insensitively, counts as
                                // success; any other status shows the server message and keeps the
                                // form open.
                                if (status.equals("ixdedex01",ignoreCase = true)) {
                                    toast(message)
                                    val intent = Intent()
                                    // Tells the launching activity that an address was saved
                                    // before this screen closes.
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()

                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Failed")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Something went wrong")
                        }
                    }

                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                if (dialog != null) {
                    if (dialog!!.isShowing) {
                        setDialog(false)
                    }
                }
                toast("Something went wrong")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                101 -> {
                    // Reads the keys "lat", "lan" and "address"; the !! calls assume any RESULT_OK
                    // reply for code 101 carries extras.
                    latitude = data!!.extras!!.getString("lat")
                    longitude = data!!.extras!!.getString("lan")
                    address = data!!.extras!!.getString("address")

                    // A returned address fills both the location label and the area field. Without
                    // one, the label shows the coordinates, for example "12.9: 77.6", and the area
                    // text is left unchanged.
                    if (address != null) {
                        setLoction.text = address
                        areaEdittext.setText(address)
                    } else {
                        setLoction.text = "$latitude: $longitude"
                    }
                }

            }
        }
    }

    /**
     * The null-safe calls make this do nothing if the dialog was never built.
     */
    private fun setDialog(show: Boolean) {
        if (show) {
            dialog?.show()
        } else {
            dialog?.dismiss()
        }
    }

    /**
     * Only delegates to the framework; the back image also routes through here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    fun toast(mes: String) {
        // An empty message, such as a missing server message, becomes "No Data found" so the toast
        // is never blank.
        val message = if (mes.isEmpty()) "No Data found" else mes
        Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Clearing the flag before dismissing means a response that arrives later skips all UI
        // work.
        isVisible = false
        dialog?.dismiss()
        super.onDestroy()
    }


}
