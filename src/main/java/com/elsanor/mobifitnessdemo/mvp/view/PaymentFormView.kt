/*
 * Lists what PaymentFormPresenter and DesignActivity call on the payment screen. They redraw it
 * with a new PaymentFormViewModel, start an external payment flow, report the final result, warn
 * about a promo code or open a selection screen for the same paramId.
 */
package com.elsanor.mobifitnessdemo.mvp.view

import com.elsanor.mobifitnessdemo.android.integration.PaymentManager
import com.elsanor.mobifitnessdemo.domain.model.utils.MoneyFormat
import com.elsanor.mobifitnessdemo.mvp.viewmodel.PaymentFormViewModel

interface PaymentFormView {
    fun onDataChanged(data: PaymentFormViewModel)
    fun onMoneyFormatChanged(format: MoneyFormat?)
    fun finishWithResult(isSuccess: Boolean)
    fun startWebPayFlow(url: String, deepLink: String?)
    fun startGooglePayFlow(properties: PaymentManager.PaymentProperties.GooglePay)
    fun startSberPayFlow(deepLink: String, fallbackUrl: String)
    fun onSberpayPaymentSucceed()
    fun onPromoCodeWrong()
    fun navigateToEditPromoCode(paramId: String)
    fun navigateToSelectingPaymentVariant(paramId: String)
    fun navigateToSelectingPaymentDeposit(paramId: String)
}
