/*
 * Runs the app once under Robolectric from command-line settings and prints its first screen as
 * text. Every system property starting with "prefs." is committed into the account preferences.
 * Every one starting with "extra." goes into the launch intent before DesignActivity is built.
 * printViews then walks the view tree depth-first from the content view, printing each visible
 * non-empty text and each bitmap image with its size.
 */
package com.elsanor.mobifitnessdemo

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.elsanor.mobifitnessdemo.database.AccountPrefs
import com.elsanor.mobifitnessdemo.ui.activity.DesignActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric and prints what its screen shows (see README). System properties
 * `prefs.KEY=VALUE` go to the "account" preferences, `extra.KEY=VALUE` into DesignActivity's intent
 * ("true"/"false" as booleans).
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as App
        val prefs = app.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
        val intent = Intent(app, DesignActivity::class.java)
        // Sorting the names makes the order of writes the same from run to run.
        for (name in System.getProperties().stringPropertyNames().sorted()) {
            val value = System.getProperty(name)
            when {
                name.startsWith("prefs.") -> prefs.putString(name.removePrefix("prefs."), value)
                // Only exactly "true" or "false" become booleans; "True" or "yes" stay strings.
                name.startsWith("extra.") -> value.toBooleanStrictOrNull()?.let { intent.putExtra(name.removePrefix("extra."), it) }
                        ?: intent.putExtra(name.removePrefix("extra."), value)
            }
        }
        // commit writes synchronously, so the values are stored before the activity starts.
        prefs.commit()
        val activity = Robolectric.buildActivity(DesignActivity::class.java, intent).setup().get()
        println("Screen of ${activity.javaClass.simpleName}:")
        printViews(activity.findViewById(android.R.id.content))
    }

    private fun printViews(view: View) {
        // Returning here also skips all children of a hidden group.
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else null
        when {
            view is TextView && view.text.isNotEmpty() -> println("  ${id ?: "text"}: ${view.text}")
            view is ImageView && view.drawable is BitmapDrawable ->
                (view.drawable as BitmapDrawable).bitmap.let { println("  ${id ?: "image"}: bitmap ${it.width}x${it.height}") }
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
    }
}
