/*
 * Rejects any edit that would leave more than two digits after the first point or comma.
 */
package com.elsanor.mobifitnessdemo.ui.widgets

import android.text.InputFilter
import android.text.Spanned

/** Lets a money field take at most two digits after the decimal point. */
class DecimalDigitsInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Builds the text as it would be after the edit. Typing "5" into "12.34" gives "12.345",
        // which has 3 decimals, so the filter returns "" and the edit is refused; returning null
        // keeps the edit.
        val result = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString()
        val point = result.indexOfFirst { it == '.' || it == ',' }
        return if (point >= 0 && result.length - point - 1 > 2) "" else null
    }

    fun inArray() = arrayOf<InputFilter>(this)
}
