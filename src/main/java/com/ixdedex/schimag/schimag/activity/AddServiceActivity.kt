/*
 * Shows the services of one sub-category as single-select chips. It lets the user change the cart
 * quantity of the chosen service and lists the user's whole cart with its total. The sub-category
 * arrives as JSON in the "data" intent extra, and the user is read from DbHelper as JSON. Each
 * resume runs a chain of requests: getServicedetails fills serviceList, its finally block calls
 * getCartList to rebuild cartList and the cart rows, and that call's finally block runs setService
 * to rebuild the chips. addToCart and removeToCart rerun getCartList on success, so every cart
 * change redraws the rows and chips from the server's cart, and callbacks only touch the screen
 * while isVisible is true.
 */
package com.ixdedex.schimag.schimag.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.modal.CartModel
import com.ixdedex.schimag.schimag.modal.ServiceModel
import com.ixdedex.schimag.schimag.modal.SubCategoryModel
import com.ixdedex.schimag.schimag.modal.User
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.DbHelper
import com.ixdedex.schimag.schimag.utils.GlobalData
import com.ixdedex.schimag.schimag.utils.NetworkUtil
import com.ixdedex.schimag.schimag.view.chipview.ChipCloud
import com.ixdedex.schimag.schimag.view.chipview.ChipCloudConfig
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddServiceActivity : AppCompatActivity() {
    /**
     * Retrofit API taken from MainApplication in onCreate; every request force-unwraps it, so it
     * must be set before any network method runs.
     */
    private var restService: ApiService? = null
    lateinit var back: ImageView
    lateinit var title: TextView
    lateinit var search: ImageView
    lateinit var originalAmount: TextView
    lateinit var offerAmountText: TextView
    lateinit var offerPercentage: TextView
    lateinit var procedure: TextView
    lateinit var inclusions: TextView
    lateinit var cartItemLayout: LinearLayout
    lateinit var totalPayble: TextView
    lateinit var serviceTypeLayout: CardView
    lateinit var serviceTypeFlexLayout: FlexboxLayout
    lateinit var propmoText: EditText
    lateinit var applyPromo: Button
    lateinit var nextPage: Button
    /**
     * Parsed from the "data" extra; onResume unwraps both this model and its id, so they must be
     * non-null by then.
     */
    private var subCategoryModel: SubCategoryModel? = null
    private var pincode: String? = null
    /**
     * Progress dialog built once in onCreate and shared by every request through setDialog; a
     * request shows it at its start and dismisses it when its response or failure arrives.
     */
    var dialog: AlertDialog? = null

    var user: User? = null
    /**
     * Gate for every response and failure handler: true from onCreate until onDestroy, and
     * handlers do nothing unless it is exactly true.
     */
    var isVisible: Boolean? = null
    /**
     * Copy of the cart's "totalamount" from the last cart response that held at least one entry.
     */
    var subTotal: String? = null
    private var dbHelper: DbHelper? = null
    lateinit var serviceChipCloud: ChipCloud
    /**
     * Chip labels, one per entry of serviceList and in the same order, so a chip's position is
     * also its index into serviceList.
     */
    var serviveTitleList: ArrayList<String>? = ArrayList()
    /**
     * Services of the sub-category from the "data" array; replaced only when a success response
     * holds a non-empty array.
     */
    var serviceList: ArrayList<ServiceModel>? = null
    /**
     * Cart entries from "orderdetails"; emptied at the start of each cart response, so an empty
     * cart leaves it empty, or null if it was never filled. nextPage needs it non-empty.
     */
    var cartList: ArrayList<CartModel>? = null
    /**
     * Cart entry of the service shown in the counter; the plus and minus buttons compare its
     * serviceid with serviceType.id to tell whether that service is already in the cart.
     */
    var addedDetail: CartModel? = null
    /**
     * Service whose chip was last checked through the chip listener; while it is null the plus
     * button shows a toast instead of adding.
     */
    var serviceType: ServiceModel? = null
    /**
     * Position of the last checked chip, starting at 0 so the first service is selected when the
     * chips are first built; setService checks it again after each rebuild.
     */
    var index = 0;

    /**
     * Counter for the selected service; its label is the quantity followed by the service name,
     * such as "0 " plus the name when the service is not in the cart.
     */
    lateinit var currentCount: TextView
    lateinit var currentMinus: ImageView
    lateinit var currentPlus: ImageView
    lateinit var currentPrice: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_service)
        restService = (application as MainApplication).client
        this.isVisible = true
        this.dbHelper = DbHelper(applicationContext)
        // The user stays null when the stored string is null or empty, and the cart requests
        // unwrap user!!.id, so a stored user is needed.
        val userStr = dbHelper?.getuserData()
        if (userStr != null && userStr.length > 0) {
            this.user = Gson().fromJson(userStr,
                object : TypeToken<User>() {

                }.type
            )
        }
        this.back = findViewById(R.id.iv_back)
        this.title = findViewById(R.id.tv_textview)
        this.search = findViewById(R.id.iv_search)
        this.search.visibility = View.GONE
        this.originalAmount = findViewById(R.id.tv_original_amount)
        this.offerAmountText = findViewById(R.id.tv_subtotal)
        this.offerPercentage = findViewById(R.id.tv_offer_percent)
        this.propmoText = findViewById(R.id.et_promo)
        this.applyPromo = findViewById(R.id.btn_applypromo)
        this.nextPage = findViewById(R.id.btn_next)
        this.cartItemLayout = findViewById(R.id.ll_items)
        this.totalPayble = findViewById(R.id.tv_total_amount)

        this.serviceTypeLayout = findViewById(R.id.card_service_type)
        this.serviceTypeFlexLayout = findViewById(R.id.fl_service_type)

        this.currentMinus = findViewById(R.id.iv_minus)
        this.currentPlus = findViewById(R.id.iv_plus)
        this.currentCount = findViewById(R.id.tv_count)
        this.currentPrice = findViewById(R.id.tv_service_price)


        this.procedure = findViewById(R.id.tv_procedure)
        this.inclusions = findViewById(R.id.tv_inclusions)
        // If the selected service is already in the cart, it sends the cart quantity plus one,
        // e.g. qty "2" is sent as "3"; otherwise it adds the service with quantity "1".
        this.currentPlus.setOnClickListener {
            if (this.addedDetail != null && this.addedDetail?.serviceid != null && this.addedDetail?.serviceid!! == this.serviceType!!.id) {
                // Shows the cart entry's current amount at once; getCartList later overwrites this
                // label with the server total.
                this.offerAmountText.text = "${this.getString(R.string.rupees)} ${this.addedDetail?.amount}"
                this.addToCart(
                    this.serviceType?.id!!,
                    this.user?.id!!,
                    "${(this.addedDetail?.qty!!.toInt() + 1)}",
                    this.serviceType!!.sub_category_id!!,index
                )
            } else {
                // A null serviceType means no chip has been checked through the listener yet.
                if(this.serviceType!=null) {
                    this.addToCart(
                        this.serviceType?.id!!,
                        this.user?.id!!,
                        "1",
                        this.serviceType?.sub_category_id!!,index
                    )
                }else{
                    toast("no seveice available in this category")
                }
            }
        }
        // Only acts when the selected service is in the cart; it then calls removeToCart for that
        // service id, and on success the whole cart is reloaded.
        this.currentMinus.setOnClickListener {
            if (this.addedDetail != null && this.addedDetail?.serviceid != null && this.addedDetail?.serviceid == this.serviceType?.id) {
                if (this.addedDetail?.qty!!.toInt() > 1) {
                    this.removeToCart(
                        this.addedDetail?.serviceid!!,
                        this.user?.id!!,
                        "1"
                    )

                } else {
                    this.removeToCart(
                        this.addedDetail?.serviceid!!,
                        this.user?.id!!,
                        "1"
                    )

                }
            }
        }
        // Set after the listeners are attached; they treat it as a match only when its serviceid
        // is non-null and equals serviceType.id.
        this.addedDetail = CartModel()
        val bundle = intent.extras
        if (bundle != null) {
            this.pincode = bundle.getString("pincode")
            val str = bundle.getString("data")
            if (str != null) {
                this.subCategoryModel = Gson().fromJson(str, object : TypeToken<SubCategoryModel?>() {

                }.type)
            }
        }
        // View.setNestedScrollingEnabled exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.serviceTypeFlexLayout.isNestedScrollingEnabled =
            false
        back.setOnClickListener {
            onBackPressed()
        }
        val builder = AlertDialog.Builder(this@AddServiceActivity)
        // inflate the layout into alert dialog
        val inflater = layoutInflater
        builder.setView(inflater.inflate(R.layout.progressdialog, null))
        this.dialog = builder.create()

        // Adds strike-through to the original amount, using title's current paint flags as the
        // base.
        originalAmount.setPaintFlags(title.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG);
        if(subCategoryModel!=null) {
            title?.text = subCategoryModel?.name
        }
        this.serviceTypeLayout.visibility = View.VISIBLE
        // Opens CartActivity only when online and the last cart response left at least one entry
        // in cartList.
        nextPage.setOnClickListener {
            if(NetworkUtil().isNetworkAvailable(applicationContext)) {
                if(cartList!=null&&cartList!!.size>0) {
                    val intent = Intent(baseContext, CartActivity::class.java)
                    startActivity(intent)
                }else{
                    toast("Add Service to cart")
                }
            }else{
                toast("No internet connection")
            }
        }



    }

    override fun onResume() {
        super.onResume()
        if(NetworkUtil().isNetworkAvailable(applicationContext)) {
            // Reloads the service details on each resume so the chips and counts reflect cart
            // changes made elsewhere, such as in CartActivity. subCategoryModel must have come from
            // the "data" extra.
            this.getServicedetails(subCategoryModel!!.id!!)
        }else{
            toast("No internet connection")
        }
    }
    /**
     * Fetches the services of the sub-category, keyed by the given id and the stored pincode id.
     * On a success status with a non-empty "data" array it replaces serviceList, rebuilds the chip
     * labels and shows the first service with a zero count. For every delivered response the
     * finally block calls getCartList, which dismisses the dialog shown here; only onFailure and a
     * thrown exception dismiss it directly.
     */
    private fun getServicedetails(serviceId: String) {
        try {
            setDialog(true)
            restService!!.getServiceDetails(
                serviceId,
                GlobalData.getPincodeId(applicationContext)
            )!!.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>
                ) {
                    // When the screen is gone, nothing runs, including the getCartList call in the
                    // finally block.
                    if (isVisible == true) {
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body().toString())
                                // optString returns "" for a missing key, so a missing message
                                // reaches toast as empty and shows its fallback text.
                                val status = result.optString("status")
                                val message = result.optString("message")
                                // Only the success code, compared ignoring case, counts as
                                // success; any other status just shows the message.
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    var jsonArray = result.optJSONArray("data")
                                    if (jsonArray != null && jsonArray.length() > 0) {

                                        val gson = Gson()
                                        serviceList = gson.fromJson(jsonArray.toString(),
                                            object :
                                                TypeToken<ArrayList<ServiceModel?>?>() {

                                            }.type)
                                        if (serviceList != null && serviceList!!.size > 0) {
                                            // Cleared and refilled in serviceList order so chip
                                            // positions keep matching serviceList indices; a null
                                            // service_name throws here.
                                            serviveTitleList!!.clear()
                                            for (service in serviceList!!) {
                                                serviveTitleList!!.add(service.service_name!!)
                                            }
                                            // The counter starts at zero on the first service;
                                            // getCartList and setService later restore a cart
                                            // quantity.
                                            this@AddServiceActivity.currentCount.text = "0 ${serviceList!![0].service_name}"
                                            this@AddServiceActivity.currentPrice.text = "${this@AddServiceActivity.getString(R.string.rupees)} ${serviceList!![0].amount}"
                                            this@AddServiceActivity.changeUI(serviceList!![0].procedures!!,serviceList!![0].inclusion_exclusion!!)
                                        } else {
                                            toast(message)
                                        }
                                    } else {
                                        toast(message)
                                    }
                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Failed")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Somthing went wrong")
                        } finally{
                            // Runs even after a JSON parse error, so the cart and chips are
                            // refreshed after every delivered response.
                            getCartList()
                        }
                    }
                }

                // On a network failure the chain stops here: neither getCartList nor setService
                // runs.
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        if (dialog != null && dialog!!.isShowing) setDialog(false)
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            // Catches exceptions thrown while building or enqueuing the request, such as a null
            // restService.
            e.printStackTrace()
            if (isVisible == true) {
                if (dialog != null && dialog!!.isShowing) setDialog(false)
                toast("Somthing went wrong")
            }
        }
    }
    /**
     * Rebuilds the chip cloud from serviveTitleList after each cart response. For each service
     * found in the cart it checks that chip and shows its cart quantity, and when several match,
     * the last one sets addedDetail and the labels. It then attaches the listener and checks chip
     * index, which updates serviceType and the counter. With no titles the flex layout stays empty
     * and serviceType is left as it was.
     */
    fun setService(){
        serviceTypeFlexLayout.removeAllViews()
        serviceChipCloud = ChipCloud(applicationContext, serviceTypeFlexLayout,
            ChipCloudConfig()
                .selectMode(ChipCloud.SelectMode.single)
                .checkedTextColor(Color.BLACK)
                .uncheckedTextColor(Color.WHITE), true, false
        )
        if (serviveTitleList != null && serviveTitleList!!.size > 0) {
            serviceChipCloud.addChips(serviveTitleList)

            if(cartList!=null && cartList!!.size>0) {
                // Starts at -1 and is raised before each service, so it equals that service's
                // index in serviceList and in the chips.
                var position = -1;
                for (value in serviceList!!) {
                    position++
                    for(obj in cartList!!){
                        if(obj.serviceid.equals(value.id)){
                            serviceChipCloud.setChecked(position);
                            this.addedDetail = obj;
                            this.currentCount.text =  "${obj.qty} ${serviceList!![position].service_name}"
                            this.currentPrice.text = "${this.getString(
                                        R.string.rupees
                                    )
                                    } ${serviceList!!.get(position).amount}"
                            this@AddServiceActivity.changeUI(serviceList!![position].procedures!!,serviceList!![position].inclusion_exclusion!!)
                        }

                    }
                }
            }
            // The listener is set after the cart-driven setChecked calls above, so those calls do
            // not change serviceType or index; only later checks, including the setChecked(index)
            // below, do.
            serviceChipCloud.setListener { index, isChecked, isUser ->
                if (isChecked == true) {
                    this.serviceType = this.serviceList!!.get(index)
                    this.currentCount.text = "0 ${serviceType!!.service_name}"
                    this.currentPrice.text = "${this.getString(R.string.rupees)} ${serviceType!!.amount}"
                    changeUI(serviceType!!.procedures!!,serviceType!!.inclusion_exclusion!!)
                    this.index = index;
                }
            }
            // The chip last chosen is checked at the end, so the listener resets serviceType to
            // that service and its count to 0 before changeUI restores the cart quantity if
            // that service is in the cart.
            serviceChipCloud.setChecked(index);
        }
    }
    /**
     * Shows the given procedure and inclusion text. Then, if a service is selected and the cart is
     * non-empty, it looks for that service's cart entry; when found, it becomes addedDetail and
     * the counter shows its quantity and the service price, e.g. a cart qty of "3" gives "3 "
     * followed by the name. Without a match the counter keeps what the caller set, usually a zero
     * count.
     */
    fun changeUI(pros:String,inc:String){
        if(inc!=null) {
            this.inclusions.text = inc
        }
        if(pros!=null) {
            this.procedure.text = pros
        }
        if(this.serviceType!=null && cartList!=null && cartList!!.size>0) {
            for (itemCart in this.cartList!!) {
                if (itemCart.serviceid != null
                    && itemCart.serviceid ==this.serviceType!!.id
                ) {
                    addedDetail = itemCart
                    currentCount.text = "${itemCart.qty} ${serviceType?.service_name}"
                    this.currentPrice.text = "${this.getString(
                        R.string.rupees
                    )} ${this.serviceType!!.amount}"
                    // Only the first cart entry for the selected service is used.
                    break
                }
            }
        }

    }

    /**
     * Loads the user's cart and rebuilds the cart section. It clears addedDetail, cartList and the
     * row views and sets both amounts to a dash; on success it fills cartList from "orderdetails",
     * adds one row per entry and shows "totalamount". It also resets the counter to the first
     * service and calls changeUI for the selected service, or for the first service when none is
     * selected. Its finally block calls setService, so the chips are rebuilt after every delivered
     * response.
     */
    private fun getCartList() {
        try {
            setDialog(true)
            restService!!.getCartList(
                user!!.id
            )!!.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        if (dialog != null && dialog!!.isShowing) setDialog(false)
                        // Cleared so that a service no longer in the cart stops counting as added;
                        // changeUI and setService set it again from the new cart.
                        addedDetail = null
                        if(cartList != null && cartList!!.size>0) {
                            cartList!!.clear()
                        }
                        try {
                            if (response.body() != null) {
                                // Rows are removed only when a body arrived; with a null body the
                                // old rows stay while cartList has already been emptied.
                                if (cartItemLayout.childCount > 0) {
                                    cartItemLayout.removeAllViews()
                                }
                                offerAmountText.text=
                                    "${this@AddServiceActivity.getString(R.string.rupees)} -"
                                totalPayble.text=
                                    "${resources.getString(R.string.rupees)} -"
                                val result = JSONObject(response.body().toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    // getJSONArray throws JSONException when "orderdetails" is
                                    // missing; the catch shows a toast and setService still runs.
                                    var jsonArray = result.getJSONArray("orderdetails")
                                    val totalAmount = result.optString("totalamount")
                                    if (totalAmount != null) {
                                        totalPayble.text =
                                            "${resources.getString(R.string.rupees)} $totalAmount"
                                    }
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        val gson = Gson()
                                        // Replaced only for a non-empty array; an empty cart
                                        // leaves the list that was cleared above.
                                        cartList = gson.fromJson(jsonArray.toString(),
                                            object :
                                                TypeToken<ArrayList<CartModel?>?>() {

                                            }.type)
                                        if(cartList!=null && cartList!!.size>0) {
                                            for (value in cartList!!) {
                                                // Inflated without a parent and attached by addView
                                                // at the end of the loop, one row per cart entry.
                                                val cardView = LayoutInflater.from(this@AddServiceActivity)
                                                    .inflate(R.layout.cart_item, null)
                                                val title = cardView.findViewById<TextView>(R.id.tv_title)
                                                val count = cardView.findViewById<TextView>(R.id.tv_count)
                                                val plus = cardView.findViewById<ImageView>(R.id.iv_plus)
                                                val minus = cardView.findViewById<ImageView>(R.id.iv_minus)
                                                val amount = cardView.findViewById<TextView>(R.id.tv_total)
                                                if (value.service_name != null) {
                                                    title.text = value.service_name
                                                }
                                                if (value.qty != null) {
                                                    count.text = value.qty
                                                }
                                                if (value.amount != null) {
                                                    amount.text = "${resources.getString(R.string.rupees)} ${value.amount!!}"

                                                }
                                                plus.setOnClickListener {
                                                    // Quantities below 99 may be raised, so the largest
                                                    // quantity reachable from this button is 99, e.g.
                                                    // 98 becomes 99 and 99 shows the limit toast.
                                                    if(value.qty!!.toInt()<99) {
                                                        addToCart(
                                                            value.serviceid!!,
                                                            user?.id!!,
                                                            "${(value.qty!!.toInt() + 1)}",value.sub_category_id!!,-1
                                                        )
                                                    }else{
                                                        toast("Max. 99 count only can add")
                                                    }
                                                }
                                                // Calls removeToCart for this row's service id
                                                // whatever its quantity; on success the rows are
                                                // rebuilt from the server's cart.
                                                minus.setOnClickListener {

                                                                if (value.qty!!.toInt() > 1) {
                                                                    removeToCart(
                                                                        value.serviceid!!,
                                                                        user!!.id!!,
                                                                        "1"
                                                                    )

                                                                } else {
                                                                    removeToCart(
                                                                        value.serviceid!!,
                                                                        user!!.id!!,
                                                                        "1"
                                                                    )

                                                                }


                                                }
                                                cartItemLayout.addView(cardView)
                                            }
                                            // Subtotal and total are both read from "totalamount",
                                            // so the two labels show the same value.
                                            subTotal = result.optString("totalamount")
                                            offerAmountText.text=
                                                "${this@AddServiceActivity.getString(R.string.rupees)} $subTotal"
                                        }

                                        // The counter is reset to the first service with a zero
                                        // count, then changeUI restores the cart quantity of the
                                        // selected service if that service is in the cart.
                                        if(serviceList!=null && serviceList!!.size>0) {


                                            this@AddServiceActivity.currentCount.text = "0 ${serviceList!![0].service_name}"
                                            this@AddServiceActivity.currentPrice.text = "${this@AddServiceActivity.getString(R.string.rupees)} ${serviceList!![0].amount}"
                                            // The selected service's text is preferred; the first
                                            // service's text is the fallback.
                                            if(serviceType!=null && serviceType!!.procedures!=null){
                                                this@AddServiceActivity.changeUI(serviceType!!.procedures!!,serviceType!!.inclusion_exclusion!!)
                                            }else{
                                                this@AddServiceActivity.changeUI(serviceList!![0].procedures!!,serviceList!![0].inclusion_exclusion!!)
                                            }
                                        }

                                    }else{
                                        // Empty cart: the counter shows the first service with a
                                        // zero count.
                                        if(serviceList!=null && serviceList!!.size>0) {


                                            this@AddServiceActivity.currentCount.text = "0 ${serviceList!![0].service_name}"
                                            this@AddServiceActivity.currentPrice.text = "${this@AddServiceActivity.getString(R.string.rupees)} ${serviceList!![0].amount}"
                                            this@AddServiceActivity.changeUI(serviceList!![0].procedures!!,serviceList!![0].inclusion_exclusion!!)
                                        }
                                    }
                                } else {
                                    // Non-success status: same reset, with cartList left empty.
                                    if(serviceList!=null && serviceList!!.size>0) {


                                        this@AddServiceActivity.currentCount.text = "0 ${serviceList!![0].service_name}"
                                        this@AddServiceActivity.currentPrice.text = "${this@AddServiceActivity.getString(R.string.rupees)} ${serviceList!![0].amount}"
                                        this@AddServiceActivity.changeUI(serviceList!![0].procedures!!,serviceList!![0].inclusion_exclusion!!)
                                    }
                                }
                            } else {
                                toast("Failed")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Somthing went wrong")
                        }  finally{
                            // Runs for every delivered response while the screen is visible, so
                            // the chips always match the latest cartList.
                            setService()
                        }
                    }
                }

                // On a network failure setService does not run, so the chips keep their previous
                // state.
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        if (dialog != null && dialog!!.isShowing) setDialog(false)
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                if (dialog != null && dialog!!.isShowing) setDialog(false)
                toast("Somthing went wrong")
            }
        }
    }

    /**
     * Adds serviceId to the user's cart with quantity qty. Before any request it scans cartList;
     * if an entry has the same sub-category but a different service, it refuses with a toast.
     * Example: the cart holds service A of sub-category 5, so adding B of 5 is refused, while
     * sending A again with qty "2" goes through. On success it shows the server message and reruns
     * getCartList.
     */
    fun addToCart(serviceId: String, userId: String, qty: String, subCategoryId: String,pos:Int) {
        try {
            if(cartList!=null && cartList!!.size>0){
                for (obj in cartList!!) {
                    if (obj.sub_category_id.equals(subCategoryId)&&!obj.serviceid.equals(serviceId)) {

                        // Uses applicationContext and a long toast, unlike toast().
                        Toast.makeText(this.applicationContext, "Another service already Added in this category", Toast.LENGTH_LONG).show()
                        return
                    }
                }
            }

            // The dialog is shown only after the check passes, so a refused add never leaves it
            // open.
            setDialog(true)
            restService!!.addToCart(
                serviceId, userId, qty
            )!!.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        // Dismissed at once; on success getCartList shows it again for the reload.
                        if (dialog != null && dialog!!.isShowing) setDialog(false)
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body().toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    toast(message)
                                    getCartList()
                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Failed")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Somthing went wrong")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        if (dialog != null && dialog!!.isShowing) setDialog(false)
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                if (dialog != null && dialog!!.isShowing) setDialog(false)
                toast("Somthing went wrong")
            }
        }
    }

    /**
     * Asks the server to remove serviceId from the user's cart. On success it shows the server
     * message and reruns getCartList, so rows, totals and chips reflect the change.
     */
    fun removeToCart(serviceId: String, userId: String, qty: String) {
        try {
            setDialog(true)
            restService!!.removeToCart(
                serviceId, userId
            )!!.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        if (dialog != null && dialog!!.isShowing) setDialog(false)
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body().toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                if (status.equals("ixdedex01", ignoreCase = true)) {
                                    toast(message)
                                    // Reloads the cart, which also rebuilds the chips through
                                    // setService.
                                    getCartList()
                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Failed")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Somthing went wrong")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        if (dialog != null && dialog!!.isShowing) setDialog(false)
                        toast("Somthing went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                if (dialog != null && dialog!!.isShowing) setDialog(false)
                toast("Somthing went wrong")
            }
        }
    }

    /**
     * Null-safe because the dialog is created in onCreate; showing a dialog that is already
     * showing does not create a second one.
     */
    fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    /**
     * Shows a short toast from baseContext; an empty message, such as a missing "message" field
     * read with optString, is replaced by "No Data found".
     */
    fun toast(mes: String) {
        val text = if (mes.length == 0) "No Data found" else mes
        Toast.makeText(baseContext, text, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Cleared before the super call so pending network callbacks stop updating this screen,
        // which also no longer dismiss the progress dialog: it is dismissed here.
        isVisible = false
        dialog?.dismiss()
        super.onDestroy()
    }
}
