/*
 * Formats string resources through the held context, filling the format placeholders in order from
 * args.
 */
package com.elsanor.mobifitnessdemo.utils

import android.content.Context
import androidx.annotation.StringRes

/** Gives the texts of the club's app from its resources. */
class SpellingResHelper(private val context: Context) {
    fun getString(@StringRes resId: Int, vararg args: Any?): String = context.getString(resId, *args)
}
