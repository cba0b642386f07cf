/*
 * Shows SubCategoryModel items in sub_category_item rows of a RecyclerView. onCreateViewHolder
 * inflates a row and MyViewHolder caches its views. onBindViewHolder writes the name, loads the
 * icon through Glide, and passes taps on the row's layout to the host's OnItemClickListener with
 * the item and its position.
 */
package com.ixdedex.schimag.schimag.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.modal.SubCategoryModel
import com.bumptech.glide.Glide
import java.util.ArrayList

class SubCategoryAdapter(private val context: Context, private val modelArrayList: ArrayList<SubCategoryModel>, private val itemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<SubCategoryAdapter.MyViewHolder>() {

    interface OnItemClickListener {
        fun subCatItemClick(subCategory: SubCategoryModel, pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.sub_category_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The listener is set on every bind so that a recycled row reports its current item.
        holder.cardView.setOnClickListener {
            itemClickListener.subCatItemClick(modelArrayList!![position], position)
        }

        holder.name.text = modelArrayList[position].name

        // A non-null icon is loaded centred inside with no placeholder. A null icon falls back to
        // R.drawable.logo with a centre crop, rather than the placeholder the other adapters use.
        if(modelArrayList[position].icon != null) {
            Glide.with(context)
                .load(modelArrayList[position].icon)
                .optionalCenterInside()
                .into(holder.image)
        } else {
            Glide.with(context)
                .load(R.drawable.logo)
                .optionalCenterCrop()
                .into(holder.image)
        }

    }

    override fun getItemCount(): Int {
        // Row count is the size of the list passed in.
        return modelArrayList!!.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The clickable container here is a RelativeLayout, not a CardView, though it uses the
         * same ll_layout id as the other adapters.
         */
        internal var cardView: RelativeLayout = view.findViewById(R.id.ll_layout)
        internal var name: TextView = view.findViewById(R.id.tv_title)
        internal var image: ImageView = view.findViewById(R.id.iv_image)

    }
}
