/*
 * Runs a four-page checkout in a pager, with pages titled pickup, date and time, payment and
 * completed. onCreate loads the stored user and fetches the cart, and only a cart with items
 * installs the page adapter and seeds checkoutModel with the items and total. datePicker and then
 * gotoPayment add the address, date and time to checkoutModel before confirmBooking picks one of
 * three payment paths, each of which can end in the same booking request. A successful booking
 * fills orderSuccessModel, moves to the last page and switches back navigation so that leaving
 * restarts at MainActivity or SplashActivity in a cleared task. Network callbacks check isVisible,
 * so replies that arrive after onDestroy leave the UI alone.
 */
package com.ixdedex.schimag.schimag.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.adapter.CarttabAdapter
import com.ixdedex.schimag.schimag.modal.AddressModel
import com.ixdedex.schimag.schimag.modal.CartModel
import com.ixdedex.schimag.schimag.modal.User
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.DbHelper
import com.ixdedex.schimag.schimag.utils.GlobalData
import com.ixdedex.schimag.schimag.utils.ObservableObject
import com.ixdedex.schimag.schimag.utils.payment.AppPreference
import com.ixdedex.schimag.schimag.view.CustomViewPager
import com.mellalix.payment.kit.PWECouponsActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.bralevex.user.model.CheckoutModel
import com.bralevex.user.model.OrderSuccessModel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CartActivity : AppCompatActivity() {
    lateinit var viewPager: CustomViewPager
    lateinit var back: ImageView
    private lateinit var title: TextView
    /**
     * Becomes true once the pager reaches index 3 or above. From then on both back paths leave the
     * flow instead of stepping to the previous page, and nothing in this class sets it back to
     * false.
     */
    private var closeActivity=false
    /**
     * Filled only by a successful booking reply. Because it is lateinit, reading it before then
     * throws.
     */
    lateinit var orderSuccessModel:OrderSuccessModel
    /**
     * Parsed from the JSON string returned by DbHelper.getuserData. If that string is null or
     * empty, this stays uninitialized and any read of it, such as user.id in getCartList, throws.
     */
    lateinit var user:User
    private lateinit var mAppPreference: AppPreference
    private lateinit var dialog:AlertDialog
    private var apiService: ApiService? = null
    /**
     * Set true in onCreate and false in onDestroy. Every network callback checks it before
     * touching the dialog, the toasts or the pager.
     */
    private var isVisible=false
    private lateinit var dbHelper:DbHelper
    lateinit var progressBar: ProgressBar
    /**
     * Built up across the steps: cart items and total from getCartList, address from datePicker,
     * date and time from gotoPayment. confirmBookingApi reads all of them, so they must be set in
     * that order.
     */
    @JvmField var checkoutModel: CheckoutModel = CheckoutModel()
    private var cartModelArrayList= ArrayList<CartModel>()
    private var PERMISSION_CODE:Int?=1001
    @JvmField var totalAmount:String?=null

    /**
     * Digest computed by the most recent paymentgatway call and sent to the payment screen in the
     * hash extra.
     */
    private var hash = ""


    /**
     * All ten udf values go into the hash input, but only udf1 to udf5 are put into the payment
     * intent. All ten are empty strings, and nothing in this class changes them.
     */
    private var udf1 =  ""
    private var udf2 =  ""
    private var udf3 =  ""
    private var udf4 =  ""
    private var udf5 =  ""
    private var udf6 =  ""
    private var udf7 =  ""
    private var udf8 =  ""
    private var udf9 =  ""
    private var udf10 =  ""

    /**
     * Both values go into the hash input. merchant_id is also sent as the key extra, while salt is
     * never put into the intent.
     */
    private var merchant_id = "YOUR_MERCHANT_KEY"
    private var salt = "YOUR_MERCHANT_SALT"





    /**
     * Order matters here: the dialog and the user must exist before getCartList runs at the end,
     * because it shows the dialog and reads user.id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        mAppPreference = AppPreference()
        isVisible=true
        apiService=(application as MainApplication).getClient()
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.progressdialog, null)
        builder.setView(dialogView)
        dialog = builder.create()
        dbHelper= DbHelper(this)
        val userString=dbHelper.getuserData()
        if (userString != null && userString.isNotEmpty()) {
            val gson = Gson()
            user = gson.fromJson(userString, object : TypeToken<User>() {}.type)
        }
        viewPager = findViewById(R.id.viewpager)
        back = findViewById(R.id.iv_back)
        title = findViewById(R.id.tv_textview)
        progressBar =findViewById(R.id.progressbar)
        // The toolbar back icon follows the same rules as onBackPressed, except that stepping back
        // here uses the animated currentItem setter.
        back.setOnClickListener {
            if(closeActivity){
                onBackPressed()
            }else{
                if (viewPager.currentItem != 0) {
                    viewPager.currentItem=viewPager.currentItem -1

                } else {
                    onBackPressed()
                }
            }
        }

        title.text="SCHEDULE PICKUP"

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(arg0: Int) {

            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

            }

            // Titles follow the page index. Any index of 3 or above marks the flow as finished by
            // setting closeActivity.
            override fun onPageSelected(position: Int) {
                if(position==0){
                    title.text="SCHEDULE PICKUP"
                }else if(position==1){
                    title.text="DATE AND TIME"
                }else if(position==2){
                    title.text="PAYMENT"
                }else{
                    closeActivity=true
                    title.text="COMPLETED"
                }
            }
        })

        getCartList()
    }
    fun goBack(){
        onBackPressed()
    }


    /**
     * Stores the chosen address and jumps to the date page without animation. The parameter may be
     * null, but confirmBookingApi later dereferences it with !!.
     */
    fun datePicker(address:AddressModel?){
        checkoutModel.address=address
        viewPager.setCurrentItem(1,false)
    }

    /**
     * Records the date and time, moves to the payment page, then publishes the text setPaymentPage
     * through ObservableObject.updateValue.
     */
    fun  gotoPayment(date:String?,time:String?){
        checkoutModel.service_date=date
        checkoutModel.service_start_time=time
        viewPager.setCurrentItem(2, false)
        ObservableObject.getInstance().updateValue("setPaymentPage")
    }

    /**
     * Dispatches on the exact, case-sensitive pay type. paylater books at once; online opens the
     * payment screen and books from onActivityResult; Wallet charges the wallet and books from its
     * reply. Any other value does nothing.
     */
    fun confirmBooking(paytype:String){
        if(paytype.equals("paylater")){
            confirmBookingApi(paytype)
        }else if(paytype.equals("online")){
            paymentgatway(checkoutModel.finalamount!!.toDouble())
        }else if(paytype.equals("Wallet")){
            deductWallet()
        }
    }


    /**
     * Sends the cart total and user details, together with a SHA-512 hash over those same fields,
     * to the payment screen under request code 100. The screen's reply arrives in
     * onActivityResult.
     */
    private fun paymentgatway(amount:Double) {
        val rnd = Random()
        // n lies in 1..30000, so the transaction id is the fixed prefix plus that number; for
        // example, n = 1234 gives ASDDF1234.
        val n = rnd.nextInt(30000) + 1
        val txnid = "ASDDF$n"
        var email = user.email!!.trim().toString()
        // An email that starts with @ gets the trimmed user id and a fixed word placed in front of
        // it. For example, id 42 and @x.com become 42, then the word, then @x.com.
        if(user.email!!.startsWith("@")){
            email =user.id!!.trim().toString() + "schimag" + user.email!!.trim().toString()
        }
        // The hash input uses the same txnid, amount, product text, trimmed name, adjusted email,
        // key and udf values that are put into the extras below. If any extra differed, a digest
        // recomputed from the sent fields would not match this one.
        val hashSequence =generateHashInputString(txnid,checkoutModel.finalamount!!.toDouble(),"Schimag service",user.name!!.trim().toString(),email,merchant_id,
            udf1,udf2,udf3,udf4,udf5,udf6,udf7,udf8,udf9,udf10,salt)

        hash = hashCal("SHA-512", hashSequence)
        Log.e("hashseq",hash)
        val intent = Intent(this, PWECouponsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        intent.putExtra("txnid", txnid)
        Log.e("hashseq",txnid)
        intent.putExtra("amount", checkoutModel.finalamount!!.toDouble())
        intent.putExtra("productinfo", "Schimag service")
        intent.putExtra("firstname", user.name!!.trim().toString())
        intent.putExtra("email", email)
        intent.putExtra("phone", user.phone!!.trim().toString())

        intent.putExtra("key", merchant_id)
        intent.putExtra("udf1", udf1)
        intent.putExtra("udf2", udf2)
        intent.putExtra("udf3", udf3)
        intent.putExtra("udf4", udf4)
        intent.putExtra("udf5", udf5)

        intent.putExtra("address1", "Sample Street")
        intent.putExtra("address2", "Sample Town")
        intent.putExtra("city", "Sample Town")
        intent.putExtra("state", "Sample State")
        intent.putExtra("country", "India")
        intent.putExtra("zipcode", "000000")
        intent.putExtra("hash", hash)
        intent.putExtra("pay_mode", "production")

        intent.putExtra("unique_id", "")

        // Request code 100 is the value onActivityResult checks for.
        startActivityForResult(intent, 100)
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
    /**
     * Handles the payment screen's reply. Only a success result places the booking, with payment
     * type online.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only handle results coming back from the payment screen
        if (data != null && requestCode == 100) {
            val result = data!!.getStringExtra("result")
            val payment_response = data!!.getStringExtra("payment_response")
            // Both result and payment_response must be present, though only result is examined.
            // Otherwise the reply is ignored and no booking is made.
            if (result != null && payment_response != null) {
                try {
                    // Either of the two success strings counts as success. Any other result is
                    // shown as a toast, followed by a dialog that can only be closed with OK.
                    if ((result == "payment_successful") || (result == "payment_successfull")) {
                    confirmBookingApi("online")
                    } else {
                        toast(result)
                        android.app.AlertDialog.Builder(this).setCancelable(false)
                            .setMessage("Payment Failed, if any amount deducted contact customer support")
                            .setPositiveButton(android.R.string.ok
                            ) { dialog, which ->
                                dialog.dismiss()
                            }
                            .show()
                    }
                } catch (e: Exception) {
                }

            }


        }
    }


    /**
     * Joins the fields with pipes in a fixed order: key, txnid, amount, product info, name and
     * email, then udf1 to udf10 each followed by a pipe, with null treated as empty. amount is
     * written by Double.toString, so 250 becomes 250.0. With all udf values empty, the email is
     * followed by eleven pipes before the salt.
     */
    private fun generateHashInputString(
        trxnId: String,
        amount: Double,
        productInfo: String,
        firstName: String,
        emailId: String,
        key: String,
        udf1: String?,
        udf2: String?,
        udf3: String?,
        udf4: String?,
        udf5: String?,
        udf6: String?,
        udf7: String?,
        udf8: String?,
        udf9: String?,
        udf10: String?,
        salt: String
    ): String {

        var hashString = ""
        hashString += "$key|$trxnId|$amount|$productInfo|$firstName|$emailId|"

        if (udf1 != null) hashString += "$udf1|" else hashString += "|"

        if (udf2 != null) hashString += "$udf2|" else hashString += "|"

        if (udf3 != null) hashString += "$udf3|" else hashString += "|"

        if (udf4 != null) hashString += "$udf4|" else hashString += "|"

        if (udf5 != null) hashString += "$udf5|" else hashString += "|"

        if (udf6 != null) hashString += "$udf6|" else hashString += "|"

        if (udf7 != null) hashString += "$udf7|" else hashString += "|"

        if (udf8 != null) hashString += "$udf8|" else hashString += "|"

        if (udf9 != null) hashString += "$udf9|" else hashString += "|"

        if (udf10 != null) hashString += "$udf10|" else hashString += "|"
        // After the salt come one more pipe and the key again, so the string always ends salt|key.
        hashString += "$salt|$key"


        return hashString
    }


    /**
     * Sends one JSON object per cart item, plus the address id, date, time, total, payment type,
     * user id and the pincode id from GlobalData. A reply whose status equals ixdedex01, ignoring
     * case, fills orderSuccessModel, moves to page 3 and publishes done. Any other status only
     * shows its message.
     */
    private fun confirmBookingApi(paymentType:String) {
        try {
            setDialog(true)
            var orderarray= JSONArray()
            // For two cart items this yields two objects, each holding that item's serviceid and
            // qty along with the same customer id.
            for (x in 0 until checkoutModel.placeorder!!.size){
                val orderobj=JSONObject()
                orderobj.put("servid",checkoutModel.placeorder!!.get(x).serviceid)
                orderobj.put("qty",checkoutModel.placeorder!!.get(x).qty)
                orderobj.put("custid",user.id)
                orderarray.put(orderobj)
            }
            // A null placeorder or address throws on !! before the request is queued. The outer
            // catch then dismisses the dialog and shows the error text.
            apiService!!.confirmBooking(orderarray,checkoutModel.address!!.id,checkoutModel.service_date,checkoutModel.service_start_time,checkoutModel.finalamount,paymentType,user.id, GlobalData.getPincodeId(getApplicationContext())).enqueue(
                object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val obj = JSONObject(response.body().toString())
                                    val status = obj.optString("status")
                                    val message = obj.optString("message")
                                    if (status.equals("ixdedex01", ignoreCase = true)) {
                                        val username = obj.optString("username")
                                        val serviceDate = obj.optString("service_date")
                                        val serviceTime = obj.optString("service_time")
                                        val serviceAddress = obj.optString("service_address")
                                        val orderid = obj.optString("orderid")
                                        val offertotal = obj.optString("offertotal")
                                        val total = obj.optString("total")

                                        toast(message)
                                        // A new model is built on each successful booking,
                                        // replacing any earlier one.
                                        orderSuccessModel= OrderSuccessModel()
                                        orderSuccessModel.username=username
                                        orderSuccessModel.service_date=serviceDate
                                        orderSuccessModel.service_time=serviceTime
                                        orderSuccessModel.service_address=serviceAddress
                                        orderSuccessModel.orderid=orderid
                                        orderSuccessModel.offertotal=offertotal
                                        orderSuccessModel.total=total
                                        // Moving to index 3 fires onPageSelected, which sets
                                        // closeActivity and the COMPLETED title.
                                        viewPager.setCurrentItem(3, false)
                                        ObservableObject.getInstance().updateValue("done")
                                    } else {
                                        toast(message)
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible) {
                            setDialog(false)
                            toast(t.message)
                        }
                    }
                })
        }catch (e:Exception){
            e.printStackTrace()
            setDialog(false)
            if (isVisible) {

                toast(e.message)
            }
        }
    }

    /**
     * Charges finalamount to the user's wallet. Only a success status goes on to confirmBookingApi
     * with Wallet, which shows the dialog again for that second request. Any other status, a null
     * body or a failure stops here, and no booking is made.
     */
    private fun deductWallet() {
        try {
            setDialog(true)
            apiService!!.deductWalletAmount(user.id,checkoutModel.finalamount).enqueue(
                object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val obj = JSONObject(response.body().toString())
                                    val status = obj.optString("status")
                                    val message = obj.optString("message")
                                    if (status.equals("ixdedex01", ignoreCase = true)) {
                                        toast(message)
                                        confirmBookingApi("Wallet")
                                    } else {
                                        toast(message)
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible) {
                            setDialog(false)
                            toast(t.message)
                        }
                    }
                })
        }catch (e:Exception){
            e.printStackTrace()
            setDialog(false)
            if (isVisible) {

                toast(e.message)
            }
        }
    }

    /**
     * Loads the cart before any checkout page exists. Until a success reply with items arrives,
     * the pager has no adapter and so shows no pages.
     */
    private fun getCartList() {
        try {
            setDialog(true)
            progressBar.visibility= View.VISIBLE
            apiService!!.getCartList(user.id).enqueue(
                object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible) {
                            setDialog(false)
                            progressBar.visibility= View.GONE
                            try {
                                if (response.body() != null) {
                                    val obj = JSONObject(response.body().toString())
                                    val status = obj.optString("status")
                                    val message = obj.optString("message")
                                    // A status other than ixdedex01 only shows the message and
                                    // leaves the activity open with an empty pager.
                                    if (status.equals("ixdedex01", ignoreCase = true)) {
                                        val jsonArray = obj.getJSONArray("orderdetails")
                                        if (jsonArray != null) {
                                            cartModelArrayList.clear()
                                            val gson = Gson()
                                            // Gson returns a new list, so the clear above affects
                                            // only the list being replaced.
                                            cartModelArrayList = gson.fromJson(
                                                jsonArray.toString(),
                                                object : TypeToken<java.util.ArrayList<CartModel?>?>() {}.type
                                            )
                                            if (cartModelArrayList != null) {
                                                // A cart with items seeds checkoutModel with those
                                                // items and the totalamount text. An empty cart
                                                // closes the activity and shows the reply message.
                                                if (cartModelArrayList.size>0) {
                                                    totalAmount= obj.optString("totalamount")
                                                    checkoutModel.placeorder= cartModelArrayList
                                                    checkoutModel.finalamount=totalAmount
                                                    // The page count is 4, and offscreenPageLimit 4
                                                    // keeps all four pages created while the user moves
                                                    // between them.
                                                    viewPager.adapter = CarttabAdapter(
                                                        supportFragmentManager,
                                                        4
                                                    )
                                                    viewPager.offscreenPageLimit = 4
                                                    viewPager.disableScroll(true)
                                                }else{
                                                    finish()
                                                    toast(message)
                                                }
                                            }else{
                                                finish()
                                                toast(message)
                                            }
                                        }else{
                                            finish()
                                            toast(message)
                                        }

                                    } else {
                                        toast(message)
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible) {
                            setDialog(false)
                            progressBar.visibility= View.GONE
                            toast(t.message)
                        }
                    }
                })
        }catch (e:Exception){
            // Synchronous errors land here, such as reading user when no stored user was found.
            e.printStackTrace()
            if (isVisible) {
                setDialog(false)
                toast(e.message)
                progressBar.visibility= View.GONE
            }
        }
    }





    /**
     * Before completion, back moves one page toward page 0 without animation, and leaves only from
     * page 0. After completion it reads the saved location from the location preferences. If lat
     * is stored it opens MainActivity with lat, lan, address and pincode; otherwise it opens
     * SplashActivity.
     */
    override fun onBackPressed() {
        if(closeActivity){
            val pref = getSharedPreferences("location", Context.MODE_PRIVATE)
            val latitude = pref.getString("lat", null)
            val longitude = pref.getString("lan", null)
            val address = pref.getString("address", null)
            val pincode = pref.getString("pincode", null)
            if (latitude != null) {
                val intent = Intent(baseContext, MainActivity::class.java)
                intent.putExtra("lat", latitude)
                intent.putExtra("lan", longitude)
                intent.putExtra("address", address)
                intent.putExtra("pincode", pincode)
                // NEW_TASK combined with CLEAR_TASK removes this activity and everything below it,
                // so back cannot return to the finished checkout.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            } else {
                val intent = Intent(baseContext, SplashActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }else{
            if (viewPager.currentItem != 0) {
                viewPager.setCurrentItem(viewPager.currentItem -1,false)

            } else {
                super.onBackPressed()
            }
        }
    }
    private fun setDialog(show: Boolean) {
        if (show) dialog.show() else dialog.dismiss()
    }
    /**
     * Uses the application context, so a toast raised right after finish() still shows.
     */
    private fun toast(mes:String?){
        Toast.makeText(getApplicationContext(),mes, Toast.LENGTH_SHORT).show();

    }
    /**
     * isVisible is cleared first so that callbacks arriving later skip their UI work. The dialog
     * is dismissed so that no window outlives the activity.
     */
    override fun onDestroy() {
        isVisible=false
        dialog.dismiss()
        super.onDestroy()
    }


    /**
     * Hex-encodes the digest of the string's UTF-8 bytes with two lowercase digits per byte. For
     * example, byte 0x0A gives a, which is padded to 0a, and byte -1 masked with 0xFF gives ff.
     * SHA-512 yields 64 bytes, so the result is 128 characters. If the algorithm name is unknown,
     * the exception is swallowed and an empty string is returned.
     */
    private fun hashCal(type: String, str: String): String {
        val hashseq = str.toByteArray()
        val hexString = StringBuffer()
        try {
            val algorithm = MessageDigest.getInstance(type)
            algorithm.reset()
            algorithm.update(hashseq)
            val messageDigest = algorithm.digest()
            for (aMessageDigest in messageDigest) {
                val hex = Integer.toHexString(0xFF and aMessageDigest.toInt())
                if (hex.length == 1) hexString.append("0")
                hexString.append(hex)
            }
        } catch (ignored: NoSuchAlgorithmException) {
        }

        return hexString.toString()
    }



}
