/*
 * Binds NewServiceModel items into new_category_item rows of a RecyclerView. Each row shows
 * imagename as its title and an image from sliderimage_url. onCreateViewHolder inflates the row
 * and MyViewHolder caches its views. onBindViewHolder fills the row and forwards card taps, with
 * the item and position, to the host's OnItemClickListener.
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
import com.ixdedex.schimag.schimag.modal.NewServiceModel
import com.bumptech.glide.Glide
import java.util.ArrayList

class NewSubCategoryAdapter(private val context: Context, private val modelArrayList: ArrayList<NewServiceModel>, private val itemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<NewSubCategoryAdapter.MyViewHolder>() {

    interface OnItemClickListener {
        fun newsubCatItemClick(newService: NewServiceModel, pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.new_category_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The listener is set on every bind so that a recycled holder points at the item it now
        // shows.
        holder.cardView.setOnClickListener {
            itemClickListener.newsubCatItemClick(modelArrayList!![position], position)
        }

        holder.name.text = modelArrayList!![position].imagename

        // A non-null URL is loaded with the small placeholder shown until it arrives. Unlike
        // CategoryAdapter, this branch applies no centre-inside transform. A null URL loads the
        // placeholder drawable with a centre crop.
        if(modelArrayList[position].sliderimage_url != null) {
            Glide.with(context)
                .load(modelArrayList[position].sliderimage_url)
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
        // Row count equals the size of the constructor's list.
        return modelArrayList!!.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var name: TextView = view.findViewById(R.id.tv_title)
        internal var image: ImageView = view.findViewById(R.id.iv_image)

        init {
            // Selecting the title lets a marquee-ellipsized TextView scroll; it is set once, when
            // the holder is created.
            name.isSelected = true
        }

    }
}
