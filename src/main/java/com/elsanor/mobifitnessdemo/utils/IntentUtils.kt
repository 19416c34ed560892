/*
 * Checks and starts intents, and does nothing when the context is null.
 */
package com.elsanor.mobifitnessdemo.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object IntentUtils {
    /** Where SberPay returns to the app after a payment; DesignActivity's manifest entry handles it. */
    const val sberDeepLink = "mobifitnessdemo://sberpay"

    fun isIntentCanBeHandled(context: Context?, intent: Intent): Boolean =
        context?.packageManager?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)?.isNotEmpty() == true

    fun open(context: Context?, intent: Intent) {
        // startActivity throws when no activity handles the intent, so check with
        // isIntentCanBeHandled first.
        context?.startActivity(intent)
    }
}
