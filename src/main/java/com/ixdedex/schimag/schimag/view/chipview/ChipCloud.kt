package com.ixdedex.schimag.schimag.view.chipview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout

/**
 * One chip a title in a FlexboxLayout, one chip checked at a time. Checked chips are on a light
 * background, unchecked ones on a dark one. The listener hears (index, true, byUser) when a chip
 * gets checked: byUser is false for setChecked and true for a tap. The two Boolean constructor
 * arguments are not used.
 */
class ChipCloud(
    private val context: Context,
    private val layout: FlexboxLayout,
    private val config: ChipCloudConfig,
    @Suppress("UNUSED_PARAMETER") unusedFirst: Boolean,
    @Suppress("UNUSED_PARAMETER") unusedSecond: Boolean
) {
    enum class SelectMode { single }

    private val chips = ArrayList<TextView>()
    private var chipListener: ((Int, Boolean, Boolean) -> Unit)? = null

    fun addChips(titles: List<String>?) {
        val pad = dp(8)
        titles?.forEach { title ->
            val index = chips.size
            val chip = TextView(context)
            chip.text = title
            // At density 2.0, pad is 16px: 32px on the sides, 16px top and bottom, and 8px
            // margins.
            chip.setPadding(pad * 2, pad, pad * 2, pad)
            chip.setOnClickListener { check(index, true) }
            val params = FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2)
            paint(chip, false)
            chips.add(chip)
            layout.addView(chip, params)
        }
    }

    fun setChecked(index: Int) {
        check(index, false)
    }

    fun setListener(listener: (Int, Boolean, Boolean) -> Unit) {
        chipListener = listener
    }

    private fun check(index: Int, byUser: Boolean) {
        // An out-of-range index is ignored and the listener is not called.
        if (index !in chips.indices) return
        // Every chip is repainted so that exactly one stays checked.
        chips.forEachIndexed { i, chip -> paint(chip, i == index) }
        // The listener fires even when the chip was already checked.
        chipListener?.invoke(index, true, byUser)
    }

    private fun paint(chip: TextView, checked: Boolean) {
        chip.isSelected = checked
        chip.setTextColor(if (checked) config.checkedColor else config.uncheckedColor)
        // A fresh drawable on each paint keeps chips from sharing one background's state.
        val background = GradientDrawable()
        background.cornerRadius = dp(16).toFloat()
        background.setColor(if (checked) CHECKED_BACKGROUND else UNCHECKED_BACKGROUND)
        chip.background = background
    }

    /**
     * The result is truncated: 8dp at density 1.5 is 12px, and 1dp at 0.75 is 0.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    private companion object {
        const val CHECKED_BACKGROUND = 0xFFFFC107.toInt()
        const val UNCHECKED_BACKGROUND = 0xFF546E7A.toInt()
    }
}
