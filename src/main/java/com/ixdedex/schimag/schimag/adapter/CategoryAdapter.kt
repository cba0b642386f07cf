/*
 * Shows CategoryModel items in a RecyclerView using category_item rows, each with a name and an
 * image loaded through Glide. onCreateViewHolder inflates a row and MyViewHolder caches its views.
 * onBindViewHolder sets the text and the image for the current position and wires the card tap to
 * the host's OnItemClickListener.
 */
package com.ixdedex.schimag.schimag.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.modal.CategoryModel
import com.bumptech.glide.Glide
import java.util.ArrayList

class CategoryAdapter(private val context: Context, private val modelArrayList: ArrayList<CategoryModel>, private val itemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<CategoryAdapter.MyViewHolder>() {

    interface OnItemClickListener {
        fun categoryItemClick(category: CategoryModel, pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.category_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The listener is reassigned on every bind, so recycled rows report their current item and
        // position.
        holder.cardView.setOnClickListener {
            itemClickListener.categoryItemClick(modelArrayList!![position], position)
        }

        holder.name.text = modelArrayList!![position].name

        // A non-null icon is loaded centred inside, with the small placeholder shown until it
        // arrives. A null icon loads the placeholder itself with a centre crop. Both branches
        // target holder.image, so the new request replaces any earlier one on a recycled row.
        if(modelArrayList!![position].icon != null) {
            Glide.with(context)
                .load(modelArrayList[position].icon)
                .optionalCenterInside()
                .placeholder(R.drawable.placeholder_small)
                .into(holder.image)
        } else {
            Glide.with(context)
                .load(R.drawable.placeholder_small)
                .optionalCenterCrop()
                .into(holder.image)
        }

    }

    override fun getItemCount(): Int {
        // Row count is the size of the list passed in.
        return modelArrayList!!.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var name: TextView = view.findViewById(R.id.tv_title)
        internal var image: ImageView = view.findViewById(R.id.iv_image)

        init {
            // This runs once per holder; a TextView set to marquee ellipsizing scrolls only while
            // it is selected.
            name.isSelected = true
        }

    }
}
