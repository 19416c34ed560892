/*
 * Drives the mixed payment form from one PaymentModel loaded by setData. The member's choices
 * (bonus amount, deposit amount, debt switch, agreement) are stored as fields. Each change calls
 * redraw, which recomputes the split in amounts and sends the view a whole new
 * PaymentFormViewModel. payment commits the positive parts to the club server. Depending on the
 * answer, it finishes, shows a failure, opens an external flow or polls the transaction status
 * through checkStatus. Polls and requests are kept in the base class's composite, so detaching the
 * view stops them.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter

import com.elsanor.mobifitnessdemo.App
import com.elsanor.mobifitnessdemo.android.integration.PaymentManager
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.Flows
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentMethods
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentStatus
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentTypes
import com.elsanor.mobifitnessdemo.mvp.view.PaymentFormView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.PaymentFormViewModel
import com.elsanor.mobifitnessdemo.mvp.viewmodel.PaymentFormViewModel.Field
import com.elsanor.mobifitnessdemo.mvp.viewmodel.PaymentFormViewModel.FieldType
import com.elsanor.mobifitnessdemo.utils.LogHelper
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Splits a pending payment between bonuses, a deposit, the card and debt, commits it to the club's server
 * and follows its transaction to the end.
 */
class PaymentFormPresenter(app: App) : BasePresenter<PaymentFormView>(app) {
    private var paramId = ""
    /**
     * Replaced whole by setData; price and selection read through it on every call, so they follow
     * the latest load.
     */
    private var payment = PaymentModel.EMPTY
    /**
     * One of the STATUS_ constants below, passed to the view as PaymentFormViewModel.status.
     */
    private var status = STATUS_FORM
    private var isLoading = false
    private var bonusAmount = 0f
    /**
     * Null until the member picks a deposit amount; amounts then uses the whole allowed deposit.
     */
    private var accountAmount: Float? = null
    private var isDebtOn = false
    private var isDebtAgreementConfirmed = false
    private var isGooglePayReady = false
    /**
     * The last promo code the view was warned about, so reloading the same payment does not warn
     * again for the same code.
     */
    private var warnedPromoCode = ""
    /**
     * The current polling subscription; checkStatus uses it to avoid starting a second poll while
     * one runs.
     */
    private var statusCheck: Subscription? = null

    private val selection get() = payment.selectionProperties
    private val price get() = selection.price.toFloat()

    fun setData(paramId: String) {
        this.paramId = paramId
        // The form is drawn in its loading state before the request, so the view shows loading at
        // once.
        isLoading = true
        redraw()
        request({ app.clubServer.getPayment(paramId) }, { e ->
            LogHelper.e(TAG, "loading the payment failed", e)
            showStatus(STATUS_EMPTY)
        }) { payment ->
            this.payment = payment
            isLoading = false
            val initial = payment.initialProperties
            // No payment, an unconfigured one or one without any payment type cannot be paid, so
            // the empty status is shown instead of the form.
            if (payment.isEmpty() || initial.isNotConfigured || selection.paymentsTypeMap.isEmpty()) {
                showStatus(STATUS_EMPTY)
                return@request
            }
            // Warns when the code the member entered differs from the one the server applied, e.g.
            // entered "A" but applied "", and only once per entered code.
            if (initial.promoCode.isNotBlank() && initial.promoCode != selection.promoCode && initial.promoCode != warnedPromoCode) {
                warnedPromoCode = initial.promoCode
                view?.onPromoCodeWrong()
            }
            view?.onMoneyFormatChanged(selection.moneyFormat)
            status = STATUS_FORM
            // A payment that already has a card transaction resumes polling its status instead of
            // showing a fresh form.
            if (payment.cardTransferInfo?.transactionId.isNullOrEmpty()) redraw() else checkStatus()
        }
    }

    fun selectPromoCode() {
        view?.navigateToEditPromoCode(paramId)
    }

    fun selectDeposit() {
        view?.navigateToSelectingPaymentDeposit(paramId)
    }

    fun selectBonus() {
        view?.navigateToSelectingPaymentVariant(paramId)
    }

    fun setBonusAmount(amount: Float) {
        bonusAmount = amount
        redraw()
    }

    fun setAccountAmount(amount: Float) {
        accountAmount = amount
        redraw()
    }

    fun toggleDebtActivated() {
        isDebtOn = !isDebtOn
        redraw()
    }

    fun setDebtAgreementConfirmed(isConfirmed: Boolean) {
        isDebtAgreementConfirmed = isConfirmed
        redraw()
    }

    fun onGooglePayReady(isReady: Boolean) {
        isGooglePayReady = isReady
        redraw()
    }

    fun startGooglePayment() {
        // Does nothing unless the card entry offers a GooglePay method; the card part is sent with
        // two decimals in US format, so 200f becomes "200.00".
        val method = entry(PaymentTypes.CARD)?.methods?.filterIsInstance<PaymentModel.Method.GooglePay>()?.firstOrNull() ?: return
        view?.startGooglePayFlow(PaymentManager.PaymentProperties.GooglePay(method.gateway, method.gatewayMerchantId,
                method.gatewayMerchantName, String.format(Locale.US, "%.2f", amounts()[FieldType.CARD] ?: 0f),
                selection.moneyFormat?.currencyCode.orEmpty()))
    }

    /** Commits the parts; a card part continues with the [type] of card payment, which the bank answers. */
    fun payment(@PaymentMethods type: String, token: String? = null, deepLink: String? = null) {
        // Zero parts are dropped and keys become type codes, so bonus 300, account 0 and card 700
        // commit only the bonus and card parts.
        val parts = amounts().filterValues { it > 0f }.mapKeys { it.key.type }
        isLoading = true
        redraw()
        request({ app.clubServer.commit(paramId, parts, PaymentModel.CommitProperties(deepLink, type, token)) }, { e ->
            LogHelper.e(TAG, "committing the payment failed", e)
            view?.finishWithResult(false)
        }) { info ->
            isLoading = false
            // PAYMENT_GATE and SBER_PAY hand the member to an outside flow with the form enabled
            // again; their end comes back through onPaymentCompleted, which polls the status.
            when {
                info.transactionStatus in PAID -> view?.finishWithResult(true)
                info.transactionStatus in REFUSED -> showStatus(STATUS_FAILURE)
                type == PaymentMethods.PAYMENT_GATE -> {
                    redraw()
                    view?.startWebPayFlow(info.paymentGateUrl, deepLink)
                }
                type == PaymentMethods.SBER_PAY -> {
                    redraw()
                    view?.startSberPayFlow(info.sberDeepLink.orEmpty(), info.paymentGateUrl)
                }
                else -> checkStatus()
            }
        }
    }

    /**
     * The method is not used; every completed flow just starts polling.
     */
    fun onPaymentCompleted(@PaymentMethods type: String) {
        checkStatus()
    }

    /** Asks for the transaction's status every 2 s for up to 30 s, until it is paid or refused. */
    private fun checkStatus() {
        // A running poll is not restarted; once a poll ends, its subscription is unsubscribed, so
        // a later call can poll again.
        if (statusCheck?.isUnsubscribed == false) return
        isLoading = true
        redraw()
        // interval emits every 2 s and take(15) caps it at 15 ticks, 30 s in all. Each tick reads
        // the payment again. takeUntil passes the first paid or refused status and stops, and last
        // keeps only the final status. A status that is still open after tick 15 becomes the
        // timeout.
        statusCheck = keep(Observable.interval(2, TimeUnit.SECONDS).take(15)
                .observeOn(AndroidSchedulers.mainThread())
                .map { app.clubServer.getPayment(paramId).cardTransferInfo?.transactionStatus }
                .takeUntil { it in PAID || it in REFUSED }
                .last()
                .subscribe { transactionStatus ->
                    isLoading = false
                    showStatus(when (transactionStatus) {
                        in PAID -> STATUS_SUCCESS
                        in REFUSED -> STATUS_FAILURE
                        else -> STATUS_TIMEOUT
                    })
                })
    }

    private fun showStatus(status: String) {
        this.status = status
        redraw()
    }

    private fun entries(@PaymentTypes type: String) = selection.paymentsTypeMap[type].orEmpty()

    /**
     * The choice recorded in the payment's selectionMap wins; otherwise the first listed entry of
     * that type is used.
     */
    private fun entry(@PaymentTypes type: String) = payment.selectionMap[type] ?: entries(type).firstOrNull()

    /**
     * The smallest of the entry's limit, its balance and the price: max 300, balance 500 and price
     * 1000 give 300. With no bonus entry the result is 0.
     */
    private fun bonusAvailable() = entry(PaymentTypes.BONUS)?.let { minOf(it.max.toFloat(), it.amount.toFloat(), price) } ?: 0f

    /** How much each part pays; with debt on, debt pays the whole price. */
    private fun amounts(): Map<FieldType, Float> {
        // With debt on, the other parts are left out of the map entirely, so they read as 0 in the
        // view model.
        if (isDebtOn) return mapOf(FieldType.DEBT to price)
        // Worked case: price 1000, bonus available 300 and bonusAmount 400 give a bonus of 300. A
        // deposit balance of 500 caps the account at min(500, 700) = 500. The card then pays 1000
        // − 300 − 500 = 200. Without mixed payment the account always takes its whole cap; with
        // it, the member's amount is clamped into 0..cap.
        val bonus = bonusAmount.coerceIn(0f, bonusAvailable())
        val accountMax = minOf(entry(PaymentTypes.ACCOUNT)?.amount?.toFloat() ?: 0f, price - bonus)
        val account = if (selection.isMixedEnabled) (accountAmount ?: accountMax).coerceIn(0f, accountMax) else accountMax
        // With no card entry the card part is 0, so the parts can fall short of the price and
        // redraw then keeps payment disabled.
        val card = if (entry(PaymentTypes.CARD) == null) 0f else price - bonus - account
        return mapOf(FieldType.BONUS to bonus, FieldType.ACCOUNT to account, FieldType.CARD to card)
    }

    private fun redraw() {
        val types = selection.paymentsTypeMap
        val amounts = amounts()
        val card = amounts[FieldType.CARD] ?: 0f
        // The 0.005 tolerance absorbs Float rounding, so parts that add up to 999.999 for a price
        // of 1000 still count as covering it.
        val isCovered = amounts.values.sum() >= price - 0.005f
        // A recurrent payment also needs the debt agreement confirmed before the pay button is
        // enabled.
        val isPaymentEnabled = !isLoading && isCovered && (!selection.isRecurrentPay || isDebtAgreementConfirmed)
        val methods = entry(PaymentTypes.CARD)?.methods.orEmpty()
        val isForm = status == STATUS_FORM
        val hasBonusOptions = entries(PaymentTypes.BONUS).size > 1
        val hasDepositOptions = entries(PaymentTypes.ACCOUNT).size > 1
        view?.onDataChanged(PaymentFormViewModel(
                status = status,
                isLoading = isLoading,
                fields = PaymentFormViewModel.Fields(
                        bonus = Field(isPresent = PaymentTypes.BONUS in types, isEnabled = !isDebtOn, isEditable = true,
                                balance = entry(PaymentTypes.BONUS)?.amount ?: 0, availableAmount = bonusAvailable(),
                                canChange = hasBonusOptions, hasOptions = hasBonusOptions),
                        account = Field(isPresent = PaymentTypes.ACCOUNT in types, isEnabled = !isDebtOn,
                                isEditable = selection.isMixedEnabled, balance = entry(PaymentTypes.ACCOUNT)?.amount ?: 0,
                                canChange = hasDepositOptions, hasOptions = hasDepositOptions),
                        card = Field(isPresent = PaymentTypes.CARD in types, isEnabled = !isDebtOn),
                        debt = Field(isPresent = PaymentTypes.DEBT in types, isEditable = true, isOn = isDebtOn),
                        accountFree = Field(isPresent = PaymentTypes.ACCOUNT_FREE in types),
                ),
                amount = price - (amounts[FieldType.BONUS] ?: 0f),
                amountFull = selection.fullPrice,
                amountMap = amounts,
                isGift = !payment.initialProperties.purchaseRecipient.isEmpty(),
                isPromoCodeAllowed = isForm && payment.initialProperties.flow !in listOf(Flows.REFILL, Flows.DEBT),
                isPromoCodeEditable = !isLoading,
                promoCode = selection.promoCode,
                isSelectionEnabled = isForm && !isLoading,
                isPaymentEnabled = isPaymentEnabled,
                isSberPayAllowed = PaymentModel.Method.External(PaymentMethods.SBER_PAY) in methods && card > 0f,
                isSberPayEnabled = isPaymentEnabled,
                isGooglePayAllowed = methods.any { it is PaymentModel.Method.GooglePay } && isGooglePayReady && card > 0f,
                isGooglePayEnabled = isPaymentEnabled,
                recurrent = selection.isRecurrentPay,
        ))
    }

    companion object {
        private const val TAG = "PaymentForm"
        private const val STATUS_FORM = "form"
        private const val STATUS_EMPTY = "empty"
        private const val STATUS_SUCCESS = "finish_with_success"
        private const val STATUS_FAILURE = "finish_with_failure"
        private const val STATUS_TIMEOUT = "finish_with_timeout"
        /**
         * Statuses counted as paid include those passed to or confirmed by the club system and
         * those processed by a manager; checkStatus and payment treat all of them as success.
         */
        private val PAID = listOf(PaymentStatus.IS_PAID, PaymentStatus.SEND_TO_CLUB_SYSTEM,
                PaymentStatus.CONFIRMED_BY_CLUB_SYSTEM, PaymentStatus.PROCESSED_BY_MANAGER)
        private val REFUSED = listOf(PaymentStatus.BANK_CANCEL, PaymentStatus.CLUB_SYSTEM_CANCEL)
    }
}
