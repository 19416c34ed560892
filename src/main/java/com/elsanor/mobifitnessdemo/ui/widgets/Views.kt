/*
 * Thin app subclasses of platform and library widgets, so that layouts can use the app's own
 * types, plus a text helper.
 */
package com.elsanor.mobifitnessdemo.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import com.google.android.material.slider.Slider

class AppSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Slider(context, attrs)

class AppSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs)

class AppIconView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)

class AppIconCheckableView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatCheckBox(context, attrs) {
    /**
     * Replaces any listener set before, and it also fires when the state is changed in code.
     */
    fun setCheckedChangeListener(listener: (Boolean) -> Unit) {
        setOnCheckedChangeListener { _, isChecked -> listener(isChecked) }
    }
}

fun TextView.setTextOrHide(text: CharSequence?) {
    this.text = text
    // Null or "" hides the view as GONE; a blank string such as " " stays visible.
    isVisible = !text.isNullOrEmpty()
}
