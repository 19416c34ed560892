/*
 * Runs one Google Pay payment through a GooglePayService. createPaymentsClient must run first so
 * that preparePlatformPay can ask whether the device can pay. performPayment turns GooglePay
 * properties into a JSON request, remembers the request code and opens the payment sheet. The
 * activity's result then comes back through onPaymentFinished, which accepts it only under that
 * remembered code before passing the token to the caller.
 */
package com.elsanor.mobifitnessdemo.android.integration

import android.app.Activity
import android.content.Intent
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentMethods
import com.elsanor.mobifitnessdemo.stubs.GooglePayService
import org.json.JSONObject

/** Pays through the phone's payment platform (Google Pay) and hands the payment token back. */
class PaymentManager(val googlePay: GooglePayService) {
    /** A screen that gets the platform's answer from its activity's onActivityResult. */
    interface PaymentProcessor {
        /**
         * DesignActivity forwards every activity result to every processor, so the request code is
         * the only way to tell which result belongs to a payment.
         */
        fun onPaymentFinished(requestCode: Int, data: Intent?)
    }

    sealed class PaymentProperties {
        data class GooglePay(
                val gateway: String,
                val gatewayMerchantId: String,
                val merchantName: String,
                val totalPrice: String,
                val currencyCode: String,
        ) : PaymentProperties()
    }

    /**
     * Stays null until createPaymentsClient runs; while it is null, preparePlatformPay calls
     * onError instead of asking.
     */
    private var paymentsClient: GooglePayService.Client? = null
    /**
     * Holds the code of the payment in flight, so a result with any other code, or a second result
     * with the same code, is dropped.
     */
    private var pendingRequestCode: Int? = null

    fun createPaymentsClient(activity: Activity) {
        paymentsClient = googlePay.createClient(activity)
    }

    fun preparePlatformPay(onReady: (Boolean) -> Unit, onError: () -> Unit) {
        paymentsClient?.isReadyToPay(onReady) ?: onError()
    }

    fun performPayment(activity: Activity, requestCode: Int, @PaymentMethods type: String, properties: PaymentProperties) {
        // Any other method, or properties of another kind, returns without opening a sheet or
        // remembering a code.
        if (type != PaymentMethods.GOOGLE_PAY || properties !is PaymentProperties.GooglePay) return
        val request = JSONObject()
                .put("gateway", properties.gateway)
                .put("gatewayMerchantId", properties.gatewayMerchantId)
                .put("merchantName", properties.merchantName)
                .put("totalPrice", properties.totalPrice)
                .put("currencyCode", properties.currencyCode)
        pendingRequestCode = requestCode
        googlePay.createClient(activity).loadPaymentData(request.toString(), requestCode)
    }

    /** Hands on the token of the payment that [performPayment] started; a cancelled sheet has none. */
    fun onPaymentFinished(requestCode: Int, data: Intent?, onSuccess: (String) -> Unit) {
        // The code is cleared before the token is read, so even a cancelled sheet ends the pending
        // payment.
        if (requestCode != pendingRequestCode) return
        pendingRequestCode = null
        data?.getStringExtra(GooglePayService.EXTRA_PAYMENT_TOKEN)?.let(onSuccess)
    }
}
