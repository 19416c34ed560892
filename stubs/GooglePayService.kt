// STAND-IN for the Google Pay service (a payment service of Google's that can't run here), written for this
// project from what PaymentManager calls. It says "not ready" until a test's own call sets [isReadyToPay];
// its payment sheet is an activity intent for a result, and whoever answers that intent supplies the
// payment token under EXTRA_PAYMENT_TOKEN.
package com.elsanor.mobifitnessdemo.stubs

import android.app.Activity
import android.content.Intent

class GooglePayService {
    var isReadyToPay = false

    fun createClient(activity: Activity) = Client(activity)

    inner class Client(private val activity: Activity) {
        // Answers at once with the flag a test set, with no check of device or account such as
        // Google Pay's own readiness check makes.
        fun isReadyToPay(onResult: (Boolean) -> Unit) = onResult(isReadyToPay)

        /** Opens the payment sheet for [request]; its result comes back to the activity's onActivityResult. */
        fun loadPaymentData(request: String, requestCode: Int) {
            activity.startActivityForResult(Intent(ACTION_PAYMENT_SHEET).putExtra(EXTRA_PAYMENT_REQUEST, request), requestCode)
        }
    }

    companion object {
        const val ACTION_PAYMENT_SHEET = "com.elsanor.mobifitnessdemo.stubs.GOOGLE_PAY_SHEET"
        const val EXTRA_PAYMENT_REQUEST = "payment_request"
        const val EXTRA_PAYMENT_TOKEN = "payment_token"
    }
}
