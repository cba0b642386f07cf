/*
 * Lets several listeners share one bottom navigation view. The view registers itself as the only
 * listener on the base class and keeps every added listener in a list. On each tap it asks all of
 * them and combines their answers.
 */
package com.bralevex.user.customview.bottomnav

import android.content.Context
import android.util.AttributeSet
import android.view.MenuItem

import com.google.android.material.bottomnavigation.BottomNavigationView

class ListenableBottomNavigationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BottomNavigationView(
    context,
    attrs,
    defStyleAttr
), BottomNavigationView.OnNavigationItemSelectedListener {
    private val onNavigationItemSelectedListeners =
        mutableListOf<OnNavigationItemSelectedListener>()

    init {
        // Calls the base setter directly, because the override below only appends to the list, so
        // the base view would never notify this class.
        super.setOnNavigationItemSelectedListener(this)
    }

    override fun setOnNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener?) {
        // A null listener is ignored, and a new one is appended rather than replacing earlier
        // ones, so listeners are never removed.
        listener?.let { addOnNavigationItemSelectedListener(it) }
    }

    fun addOnNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener) {
        onNavigationItemSelectedListeners.add(listener)
    }

    fun addOnNavigationItemSelectedListener(listener: (position: Int) -> Unit) {
        addOnNavigationItemSelectedListener(object :
            OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                // Finds the tapped item's index by equality, e.g. tapping the third of three items
                // calls listener(2).
                for (i in 0 until menu.size()) {
                    if (menu.getItem(i) == menuItem) {
                        listener(i)
                    }
                }
                // Returning false means this index callback never marks the item selected by
                // itself.
                return false
            }
        })
    }

    // Every listener is notified; the item counts as selected if any of them accepts it.
    override fun onNavigationItemSelected(item: MenuItem) =
        onNavigationItemSelectedListeners.map { it.onNavigationItemSelected(item) }.any { it }
}
