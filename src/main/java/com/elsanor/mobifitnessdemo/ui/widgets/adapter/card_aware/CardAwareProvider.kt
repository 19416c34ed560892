/*
 * Builds card backgrounds: wrapInCard replaces the view's background with a fresh rounded
 * GradientDrawable filled with one colour.
 */
package com.elsanor.mobifitnessdemo.ui.widgets.adapter.card_aware

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.annotation.ColorInt
import com.elsanor.mobifitnessdemo.R

object CardAwareProvider {
    /** Which corners of a card are rounded. */
    enum class Corners {
        ALL_CORNERS
    }
}

/** Gives the view a card background in [cardColor] with the corners that [cornersStyle] rounds. */
fun View.wrapInCard(cornersStyle: CardAwareProvider.Corners, @ColorInt cardColor: Int) {
    // getDimension returns pixels, already scaled for the screen density.
    val radius = resources.getDimension(R.dimen.card_corner_radius)
    background = GradientDrawable().apply {
        setColor(cardColor)
        when (cornersStyle) {
            // A new Corners constant needs its own branch here, or its cards keep square corners.
            CardAwareProvider.Corners.ALL_CORNERS -> cornerRadius = radius
        }
    }
}
