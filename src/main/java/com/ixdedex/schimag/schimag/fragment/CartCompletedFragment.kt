/*
 * Shows the summary of a placed order once the checkout reports it is done. The fragment registers
 * with the shared ObservableObject in onViewCreated and unregisters in onDestroyView, so the
 * singleton does not keep it once its view is gone. Each update call compares its argument with
 * "done", reads CartActivity.orderSuccessModel and fills the labels; any other value is ignored.
 */
package com.ixdedex.schimag.schimag.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.CartActivity
import com.ixdedex.schimag.schimag.utils.ObservableObject

import java.util.Observable
import java.util.Observer

/**
 * Last checkout page: on ObservableObject's "done" it shows CartActivity.orderSuccessModel. Its
 * button goes back, and CartActivity then opens MainActivity.
 */
class CartCompletedFragment : Fragment(), Observer {

    lateinit var orderId: TextView
    lateinit var name: TextView
    lateinit var dateTime: TextView
    lateinit var address: TextView
    lateinit var total: TextView
    lateinit var offerTotal: TextView
    lateinit var done: Button
    private var activity: CartActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cart_completed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a CartActivity, as elsewhere in the checkout; only null passes the cast
        // otherwise.
        this.activity = getActivity() as CartActivity?
        orderId = view.findViewById<TextView>(R.id.tv_order_id)!!
        name = view.findViewById<TextView>(R.id.tv_order_name)!!
        dateTime = view.findViewById<TextView>(R.id.tv_order_datetime)!!
        address = view.findViewById<TextView>(R.id.tv_order_address)!!
        total = view.findViewById<TextView>(R.id.tv_order_total)!!
        offerTotal = view.findViewById<TextView>(R.id.tv_order_offer_total)!!
        done = view.findViewById<Button>(R.id.btn_done)!!

        done.setOnClickListener {
            this.activity?.goBack()
        }
        // Registered only after every view is bound, so an update cannot reach an unset lateinit
        // field.
        ObservableObject.getInstance().addObserver(this)
    }

    override fun update(o: Observable?, arg: Any?) {
        // orderSuccessModel is set just before "done" is posted, never earlier.
        if (arg == "done") {
            // Without an activity or a model the labels keep their layout text.
            val order = this.activity?.orderSuccessModel ?: return
            val rupees = getString(R.string.rupees)
            orderId.text = "ORDER NO: " + order.orderid
            name.text = order.username
            // Example: "2026-12-14" and "10:00" show as "2026-12-14 10:00".
            dateTime.text = order.service_date + " " + order.service_time
            address.text = order.service_address
            // The currency text comes from the rupees string resource and sits between the label
            // and the amount.
            total.text = "Total: $rupees " + order.total
            offerTotal.text = "Offer total: $rupees " + order.offertotal
        }
    }

    override fun onDestroyView() {
        // update runs on the thread that calls updateValue, and removing this observer here stops
        // calls after the view is gone.
        ObservableObject.getInstance().deleteObserver(this)
        super.onDestroyView()
    }
}
