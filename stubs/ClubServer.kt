// STAND-IN for the club's server (outside this app, not to be had here), written for this project from what
// the app calls. It keeps the members' passes and the pending payments in memory; tests and runs put
// payments and promo codes in through its own calls, and answer the bank's part of a transaction with
// answerTransaction. Its answers are the app's model objects, with the server's status codes read through
// PaymentModel.getPaymentStatusFromCode.
package com.elsanor.mobifitnessdemo.stubs

import com.elsanor.mobifitnessdemo.database.ClubPass
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentMethods
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentTypes
import com.elsanor.mobifitnessdemo.utils.TimeUtils
import java.util.UUID

class ClubServer {
    @ClubPass.QRCodeType
    var passType = ClubPass.QRCodeType.ONE_TIME
    var passLifetimeSeconds = 30

    private val payments = mutableMapOf<String, PaymentModel>()
    private val promoCodes = mutableMapOf<String, Number>()
    private var lastTransactionId = 0

    /** A fresh one-time code for the member's card, valid for [passLifetimeSeconds] from now. */
    fun getClubPass(cardNumber: String): ClubPass {
        require(cardNumber.isNotBlank()) { "no card number" }
        val validUntil = System.currentTimeMillis() + passLifetimeSeconds * 1000L
        return ClubPass("$cardNumber:${UUID.randomUUID()}", TimeUtils.toIsoDateTime(validUntil),
                passLifetimeSeconds.toString(), passType)
    }

    fun putPayment(paramId: String, payment: PaymentModel) {
        payments[paramId] = payment
    }

    /** A promo code that lowers a price by [discount]. */
    fun putPromoCode(code: String, discount: Number) {
        promoCodes[code] = discount
    }

    fun getPayment(paramId: String) = payments[paramId] ?: PaymentModel.EMPTY

    /** Takes the code the member entered; a known one discounts the price, an unknown one is not accepted. */
    fun setPromoCode(paramId: String, code: String) = update(paramId) { payment ->
        val discount = promoCodes[code]
        val selection = payment.selectionProperties
        payment.copy(initialProperties = payment.initialProperties.copy(promoCode = code),
                selectionProperties = selection.copy(promoCode = if (discount == null) "" else code,
                        discount = discount ?: 0,
                        price = maxOf(0f, selection.fullPrice.toFloat() - (discount?.toFloat() ?: 0f))))
    }

    /** Pays the payment's part of [entry]'s type from that entry (a deposit or a bonus account). */
    fun selectPayment(paramId: String, entry: PaymentModel.Payment) = update(paramId) {
        it.copy(selectionMap = it.selectionMap + (entry.type to entry))
    }

    /**
     * Checks that [parts] (amounts by payment type) cover the price, takes deposits and bonuses off their
     * balances and starts a transaction: paid at once without a card part, else waiting for the bank.
     */
    fun commit(paramId: String, parts: Map<String, Number>, properties: PaymentModel.CommitProperties): PaymentModel.CardTransferInfo {
        var payment = payments[paramId] ?: throw NoSuchElementException("no payment $paramId")
        val price = payment.selectionProperties.price.toFloat()
        check(parts.values.sumOf { it.toDouble() } >= price - 0.005) { "the parts don't cover the price $price" }
        for (type in listOf(PaymentTypes.ACCOUNT, PaymentTypes.BONUS)) {
            val amount = parts[type]?.toFloat() ?: continue
            val entries = payment.selectionProperties.paymentsTypeMap[type].orEmpty()
            val entry = payment.selectionMap[type] ?: entries.firstOrNull() ?: throw IllegalArgumentException("no $type to pay from")
            check(amount <= entry.amount.toFloat()) { "$type balance ${entry.amount} is less than $amount" }
            val left = entry.copy(amount = entry.amount.toFloat() - amount)
            payment = payment.copy(
                    selectionProperties = payment.selectionProperties.copy(paymentsTypeMap =
                            payment.selectionProperties.paymentsTypeMap + (type to entries.map { if (it == entry) left else it })),
                    selectionMap = payment.selectionMap + (type to left))
        }
        val transactionId = (++lastTransactionId).toString()
        val byCard = (parts[PaymentTypes.CARD]?.toFloat() ?: 0f) > 0f
        val info = PaymentModel.CardTransferInfo(
                paymentGateUrl = "$PAYMENT_GATE_URL?transaction=$transactionId",
                transactionId = transactionId,
                sberDeepLink = if (byCard && properties.selectedCardMethod == PaymentMethods.SBER_PAY)
                    "$SBER_PAY_URL?bankInvoiceId=$transactionId&backUrl=${properties.deepLink.orEmpty()}" else null,
                transactionStatus = PaymentModel.getPaymentStatusFromCode(if (byCard) CODE_WAITING else CODE_PAID))
        payments[paramId] = payment.copy(commitProperties = properties, cardTransferInfo = info)
        return info
    }

    /** The bank's answer on the transaction of [paramId]: paid or refused. */
    fun answerTransaction(paramId: String, paid: Boolean) = update(paramId) {
        val info = checkNotNull(it.cardTransferInfo) { "payment $paramId has no transaction" }
        it.copy(cardTransferInfo = info.copy(transactionStatus =
                PaymentModel.getPaymentStatusFromCode(if (paid) CODE_PAID else CODE_REFUSED)))
    }

    private fun update(paramId: String, change: (PaymentModel) -> PaymentModel) {
        payments[paramId] = change(payments[paramId] ?: throw NoSuchElementException("no payment $paramId"))
    }

    companion object {
        private const val CODE_WAITING = "1"
        private const val CODE_PAID = "2"
        private const val CODE_REFUSED = "3"
        private const val PAYMENT_GATE_URL = "https://localhost/payment-gate"
        private const val SBER_PAY_URL = "sberpay://invoicing/v2"
    }
}
