/*
 * Shows a list of BookingModel entries in a RecyclerView, one booking_item row per entry.
 * onCreateViewHolder inflates a row and MyViewHolder looks up its views once. onBindViewHolder
 * fills the row with the service name, order number, date and time, and status, then picks a text
 * colour and state icon from the status. A tap on a row's card goes to the caller's
 * OnItemClickListener with that item and its position. getItemCount reads the constructor's list
 * directly, so that list is the adapter's only data.
 */
package com.ixdedex.schimag.schimag.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.modal.BookingModel
import java.util.ArrayList

class BookingAdapter(private val context: Context, private val modelArrayList: ArrayList<BookingModel>, private val itemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<BookingAdapter.MyViewHolder>() {

    /**
     * Host-side callback for row taps; it gets the bound model and the position it was bound at.
     */
    interface OnItemClickListener {
        fun bookingItemClick(booking: BookingModel, pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.booking_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The listener is set again on every bind, so a recycled holder reports the item it now
        // shows, not the one it first held.
        holder.cardView.setOnClickListener {
            itemClickListener.bookingItemClick(modelArrayList!![position], position)
        }

        holder.name.text = modelArrayList!![position].servicename
        // Both lines are built by concatenation; servicedate "D" and servicetime "T" give "PLACED
        // ON: D | T".
        holder.bookingid.text = "ORDER NO: "+modelArrayList[position].serviceid
        holder.datetime.text = "PLACED ON: "+modelArrayList[position].servicedate+" | "+modelArrayList[position].servicetime
        holder.status.text = modelArrayList[position].servicestatus

        // The match ignores case, so "Pending" and "PENDING" both land here. Any status other than
        // pending or completed falls to the last branch. Each branch sets both the colour and the
        // icon, because a recycled row would otherwise keep the previous row's look.
        if(modelArrayList[position].servicestatus.equals("pending", ignoreCase = true)){
            holder.status.setTextColor(Color.parseColor("#fa5b59"))
            // API 21 and up use the themed getDrawable overload with a fresh theme; older versions
            // use the one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                holder.state.setImageDrawable(
                    context.resources.getDrawable(R.drawable.green_icon, context.resources.newTheme())
                )
            } else {
                holder.state.setImageDrawable(context.resources.getDrawable(R.drawable.green_icon))
            }
        } else if(modelArrayList[position].servicestatus.equals("completed", ignoreCase = true)){
            holder.status.setTextColor(Color.parseColor("#096A16"))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                holder.state.setImageDrawable(
                    context.resources.getDrawable(R.drawable.black_icon, context.resources.newTheme())
                )
            } else {
                holder.state.setImageDrawable(context.resources.getDrawable(R.drawable.black_icon))
            }
        } else {
            holder.status.setTextColor(Color.BLACK)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                holder.state.setImageDrawable(
                    context.resources.getDrawable(R.drawable.black_icon, context.resources.newTheme())
                )
            } else {
                holder.state.setImageDrawable(context.resources.getDrawable(R.drawable.black_icon))
            }
        }


    }

    override fun getItemCount(): Int {
        // Reports the size of the constructor's list; any change to that list shows only after the
        // adapter is notified.
        return modelArrayList!!.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var name: TextView = view.findViewById(R.id.tv_title)
        internal var bookingid: TextView = view.findViewById(R.id.tv_bookingid)
        internal var datetime: TextView = view.findViewById(R.id.tv_datetime)
        internal var address: TextView = view.findViewById(R.id.tv_address)
        internal var status: TextView = view.findViewById(R.id.tv_status)
        internal var image: ImageView = view.findViewById(R.id.rb_active)
        internal var state: ImageView = view.findViewById(R.id.iv_state)

        /**
         * The address line is hidden for every row, and binding never writes to it.
         */
        init {
            address.visibility = View.GONE
        }

    }
}
