/*
 * Each page is inflated from pager_new_service_item, filled from one service, and added to the
 * pager by hand. The page view is also the key PagerAdapter tracks. A page is removed again in
 * destroyItem.
 */
package com.ixdedex.schimag.schimag.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.modal.NewServiceModel
import com.bumptech.glide.Glide
import java.util.ArrayList

/**
 * Home's new-services carousel: one page a service, its image over its imagename. The
 * placeholder shows while an image loads and when the service has no URL.
 */
class NewViewpagerAdapter(
    @Suppress("UNUSED_PARAMETER") context: Context?,
    private val services: ArrayList<NewServiceModel>
) : PagerAdapter() {

    override fun getCount(): Int = services.size

    /**
     * Pages are their own keys, so an identity check matches a view to what instantiateItem
     * returned.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // attachToRoot is false because PagerAdapter requires the page to be added by hand, which
        // happens below.
        val page = LayoutInflater.from(container.context)
            .inflate(R.layout.pager_new_service_item, container, false)
        // A layout without tv_title skips the title instead of failing.
        page.findViewById<TextView>(R.id.tv_title)?.text = services[position].imagename
        // The image loads only when the layout has iv_image; Glide ties the load to the lifecycle
        // of the container's host.
        page.findViewById<ImageView>(R.id.iv_image)?.let {
            Glide.with(container)
                .load(services[position].sliderimage_url)
                .placeholder(R.drawable.placeholder_small)
                .into(it)
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Removes exactly the view that instantiateItem returned for this page.
        container.removeView(item as View)
    }
}
