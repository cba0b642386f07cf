/*
 * Creates a new fragment for each checkout position; the caller decides how many pages there are.
 */
package com.ixdedex.schimag.schimag.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.ixdedex.schimag.schimag.fragment.CartAddressFragment
import com.ixdedex.schimag.schimag.fragment.CartCompletedFragment
import com.ixdedex.schimag.schimag.fragment.CartDateTimeFragment
import com.ixdedex.schimag.schimag.fragment.CartPaymentFragment

/**
 * The checkout's pages in CartActivity: address, date and time, payment, completed.
 */
class CarttabAdapter(fm: FragmentManager, private val numOfTabs: Int) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * FragmentPagerAdapter calls this only when it holds no fragment for the position, and it
     * reuses the fragment after that.
     */
    override fun getItem(position: Int): Fragment {
        // Every position from 3 up gives CartCompletedFragment, so a count above 4 repeats the
        // completed page.
        return when (position) {
            0 -> CartAddressFragment()
            1 -> CartDateTimeFragment()
            2 -> CartPaymentFragment()
            else -> CartCompletedFragment()
        }
    }

    override fun getCount(): Int {
        return numOfTabs
    }
}
