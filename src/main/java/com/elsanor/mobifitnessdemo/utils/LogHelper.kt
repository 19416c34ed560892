/*
 * Sends error logs to Logcat, with the throwable's stack trace when one is given.
 */
package com.elsanor.mobifitnessdemo.utils

import android.util.Log

object LogHelper {
    fun e(tag: String, msg: String, e: Throwable? = null) {
        Log.e(tag, msg, e)
    }
}
