/*
 * Each page is an ImageView that gets a Glide load and is added to the pager; that view is also
 * the key PagerAdapter tracks.
 */
package com.ixdedex.schimag.schimag.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.ixdedex.schimag.schimag.R
import com.bumptech.glide.Glide
import java.util.ArrayList

/**
 * Home's banner slider: one page an image URL. The placeholder shows while an image loads and
 * for an empty URL.
 */
class ImageViewpagerAdapter(
    @Suppress("UNUSED_PARAMETER") context: Context?,
    private val images: ArrayList<String>
) : PagerAdapter() {

    override fun getCount(): Int = images.size

    /**
     * Pages are their own keys, so an identity check matches a view to what instantiateItem
     * returned.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // attachToRoot is false, so the cast gets the ImageView itself, which is added to the
        // container below.
        val page = LayoutInflater.from(container.context)
            .inflate(R.layout.pager_image_item, container, false) as ImageView
        // Glide.with(container) ties the load to the lifecycle of the host of that view.
        Glide.with(container)
            .load(images[position])
            .placeholder(R.drawable.placeholder_small)
            .into(page)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Removes exactly the view that instantiateItem returned for this page.
        container.removeView(item as View)
    }
}
