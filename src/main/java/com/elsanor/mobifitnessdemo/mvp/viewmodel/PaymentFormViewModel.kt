/*
 * A snapshot that PaymentFormPresenter rebuilds whole on every redraw. Number fields take the
 * presenter's Float amounts and the server's balances as they come. amountFloat reads a single
 * part back as a Float.
 */
package com.elsanor.mobifitnessdemo.mvp.viewmodel

import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentTypes

/** What the payment form shows; [status] is "form", "empty" or one of the "finish_with_…" results. */
data class PaymentFormViewModel(
        val status: String = "form",
        val isLoading: Boolean = false,
        val fields: Fields = Fields(),
        val amount: Number = 0,
        val amountFull: Number = 0,
        val amountMap: Map<FieldType, Number> = emptyMap(),
        val isGift: Boolean = false,
        val isPromoCodeAllowed: Boolean = false,
        val isPromoCodeEditable: Boolean = false,
        val promoCode: String = "",
        val isSelectionEnabled: Boolean = false,
        val isPaymentEnabled: Boolean = false,
        val isSberPayAllowed: Boolean = false,
        val isSberPayEnabled: Boolean = false,
        val isGooglePayAllowed: Boolean = false,
        val isGooglePayEnabled: Boolean = false,
        val recurrent: Boolean = false,
) {
    /** The parts a price is paid with, each under its payment type's code. */
    enum class FieldType(@PaymentTypes val type: String) {
        BONUS(PaymentTypes.BONUS),
        ACCOUNT(PaymentTypes.ACCOUNT),
        CARD(PaymentTypes.CARD),
        DEBT(PaymentTypes.DEBT),
    }

    /**
     * isPresent means the payment offers that type. isEnabled is false for bonus, account and card
     * while debt is on. canChange and hasOptions are both set only when the type has more than one
     * entry to pick from.
     */
    data class Field(
            val isPresent: Boolean = false,
            val isEnabled: Boolean = true,
            val isEditable: Boolean = false,
            val isOn: Boolean = false,
            val balance: Number = 0,
            val availableAmount: Number = 0,
            val canChange: Boolean = false,
            val hasOptions: Boolean = false,
    )

    data class Fields(
            val bonus: Field = Field(),
            val account: Field = Field(),
            val card: Field = Field(),
            val debt: Field = Field(),
            val accountFree: Field = Field(),
    )

    /**
     * A part missing from amountMap, as bonus, account and card are while debt is on, reads as 0.
     */
    fun amountFloat(type: FieldType) = amountMap[type]?.toFloat() ?: 0f

    companion object {
        /**
         * The default state, with the "form" status and nothing present or enabled.
         */
        val EMPTY = PaymentFormViewModel()
    }
}
