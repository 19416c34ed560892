/*
 * Tints a text view from palette indexes, which must be set before withPalette because only
 * withPalette applies them.
 */
package com.elsanor.mobifitnessdemo.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils

/** A text view tinted by palette indexes: the text in the colour, the background in a light shade of it. */
class AppTextView4 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /**
     * -1 leaves the colour untouched; withPalette only applies indexes of 0 or more.
     */
    private var textTint = -1
    private var bgTint = -1

    fun setTextTintEnum(index: Int) {
        textTint = index
    }

    fun setBgTintEnum(index: Int) {
        bgTint = index
    }

    fun withPalette() {
        val palette = Palette(context)
        if (textTint >= 0) setTextColor(palette[textTint])
        // Alpha 0x26 is 38 of 255, about 15% opacity of the palette colour.
        if (bgTint >= 0) setBackgroundColor(ColorUtils.setAlphaComponent(palette[bgTint], 0x26))
    }
}
