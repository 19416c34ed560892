/*
 * Reads the palette colour array once per instance into an IntArray for indexed lookup.
 */
package com.elsanor.mobifitnessdemo.ui.widgets

import android.content.Context
import androidx.annotation.ColorInt
import com.elsanor.mobifitnessdemo.R

/** The club's 16 colours (R.array.palette); index 0 is the screen background. */
class Palette(context: Context) {
    private val colors = context.resources.obtainTypedArray(R.array.palette).run {
        // Entries that aren't colours read as 0; recycle frees the TypedArray after the copy.
        IntArray(length()) { getColor(it, 0) }.also { recycle() }
    }

    @ColorInt
    operator fun get(index: Int) = colors[index]

    val background @ColorInt get() = colors[0]
}
