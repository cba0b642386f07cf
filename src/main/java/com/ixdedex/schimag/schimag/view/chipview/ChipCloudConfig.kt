package com.ixdedex.schimag.schimag.view.chipview

import android.graphics.Color

/**
 * Text colours of a ChipCloud's chips, set by chained calls.
 */
class ChipCloudConfig {
    /**
     * These defaults apply when the setters are not called: black text on checked chips, white on
     * unchecked.
     */
    internal var checkedColor = Color.BLACK
    internal var uncheckedColor = Color.WHITE

    /** SelectMode.single, the only mode, is how ChipCloud always works. */
    fun selectMode(@Suppress("UNUSED_PARAMETER") mode: ChipCloud.SelectMode): ChipCloudConfig = this

    /**
     * Each setter returns this so calls chain; colours are ARGB ints as in android.graphics.Color.
     */
    fun checkedTextColor(color: Int): ChipCloudConfig {
        checkedColor = color
        return this
    }

    fun uncheckedTextColor(color: Int): ChipCloudConfig {
        uncheckedColor = color
        return this
    }
}
