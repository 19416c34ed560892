/*
 * Treats colours with relative luminance above 0.5 as light: white is 1.0 and black is 0.
 */
package com.elsanor.mobifitnessdemo.utils

import androidx.core.graphics.ColorUtils

object ThemeUtils {
    fun isLightColor(color: Int) = ColorUtils.calculateLuminance(color) > 0.5
}
