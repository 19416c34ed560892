/*
 * Holds the immutable state of one purchase payment. InitProperties holds the request that starts
 * it, Properties the offered prices and payment types, CommitProperties the user's confirmation
 * choices, and CardTransferInfo the card transfer result. Every constructor parameter has a
 * default, so the all-default instance EMPTY stands for "no payment loaded", and isEmpty tests
 * against it by data-class equality. The nested annotation classes act as string enums, and the
 * companion functions map raw codes onto their constants, returning an empty string for unknown or
 * null codes.
 */
package com.elsanor.mobifitnessdemo.domain.model.entity

import com.elsanor.mobifitnessdemo.domain.model.utils.MoneyFormat
import java.net.URLEncoder

data class PaymentModel(
        val initialProperties: InitProperties = InitProperties(),
        val selectionProperties: Properties = Properties(),
        val commitProperties: CommitProperties = CommitProperties(),
        val cardTransferInfo: CardTransferInfo? = null,
        val selectionMap: Map<String, Payment> = emptyMap(),
) {
    /**
     * True whenever the map does not have exactly one key, so an empty map also counts: {card,
     * account} gives true, and {} gives true.
     */
    fun isSeveralTypesAvailable() = selectionProperties.paymentsTypeMap.keys.size != 1
    /**
     * Looks only at the first key in the map's iteration order; an empty map gives null from
     * firstOrNull and so false.
     */
    fun isOnlyDepositsAvailable() = selectionProperties.paymentsTypeMap.keys.firstOrNull() == PaymentTypes.ACCOUNT
    /**
     * Structural equality with EMPTY, so any field that differs from its default, such as a
     * non-null cardTransferInfo, makes this false.
     */
    fun isEmpty() = this == EMPTY

    /**
     * Data needed to start a payment: payer, club, flow, purchased object ids, amount, promo code
     * and optional recipient.
     */
    data class InitProperties(
            val customerId: String = "",
            val clubId: String = "",
            val flow: String = "",
            val objectIds: List<String> = emptyList(),
            val amount: Number = 0,
            val promoCode: String = "",
            val purchaseRecipient: PurchaseRecipient = PurchaseRecipient.EMPTY,
    ) {
        /**
         * Evaluated once at construction; a blank or whitespace-only flow marks the payment as not
         * yet set up.
         */
        val isNotConfigured = flow.isBlank()
    }

    /**
     * Offer for the selected entity; paymentsTypeMap groups Payment entries by type key and drives
     * the two availability checks above.
     */
    data class Properties(
            val entityId: String = "",
            val fullPrice: Number = 0,
            val price: Number = 0,
            val discount: Number = 0,
            val promoCode: String = "",
            val isMixedEnabled: Boolean = false,
            val isRecurrentPay: Boolean = false,
            val moneyFormat: MoneyFormat? = null,
            val paymentsTypeMap: Map<String, List<Payment>> = emptyMap(),
    )

    data class Payment(
            @PaymentTypes
            val type: String,
            val amount: Number = 0,
            val name: String = "",
            val depositId: String = "",
            val max: Number = if (type == PaymentTypes.BONUS) BONUS_MAX_AMOUNT else 0,
            val methods: List<Method> = emptyList(),
            val isMaster: Boolean = false,
            val availableAmount: Number = 0,
    )

    /**
     * isEmpty is true only when name, phone and email are all empty strings.
     */
    data class PurchaseRecipient(
            val name: String = "",
            val phone: String = "",
            val email: String = ""
    ) {

        fun isEmpty() = this == EMPTY

        companion object {
            val EMPTY = PurchaseRecipient()
        }
    }

    /**
     * External accepts any type string, while GooglePay fixes its type to GOOGLE_PAY and carries
     * the gateway settings.
     */
    sealed class Method(open val type: String) {
        data class External(override val type: String) : Method(type)
        data class GooglePay(
                val gateway: String,
                val gatewayMerchantId: String,
                val gatewayMerchantName: String,
        ) : Method(PaymentMethods.GOOGLE_PAY)
    }

    /**
     * Choices sent on confirmation; selectedCardMethod holds a PaymentMethods constant and every
     * field may be null.
     */
    data class CommitProperties(
            val deepLink: String? = null,
            @PaymentMethods
            val selectedCardMethod: String? = null,
            val token: String? = null,
    )

    data class SberpayParameters(val deepLink: String?)

    /**
     * transactionStatus holds a PaymentStatus value and confirmationStatus a HookStatus value,
     * both empty when unknown.
     */
    data class CardTransferInfo(
            val paymentGateUrl: String = "",
            val transactionId: String = "",
            val secureData: SecureParameters? = null,
            val sberDeepLink: String? = null,
            @PaymentStatus
            val transactionStatus: String = "",
            @HookStatus
            val confirmationStatus: String = "",
    )

    data class SecureParameters(
            val transactionId: String?,
            val termUrl: String?,
            val paymentRequest: String?
    ) {

        // URL-encoded 3-D Secure form parameters, or an empty string if any of them is missing
        fun toStringParam() = paymentRequest.let { pReq ->
            transactionId.let { merId ->
                termUrl.let { tUrl ->
                    if (pReq.isNullOrBlank() || merId.isNullOrBlank() || tUrl.isNullOrBlank()) {
                        ""
                    } else {
                        // Values are encoded as application/x-www-form-urlencoded in UTF-8, so a
                        // space becomes '+'; note that MD is filled from transactionId.
                        StringBuilder()
                                .append("PaReq=").append(URLEncoder.encode(pReq, "UTF-8"))
                                .append("&MD=").append(URLEncoder.encode(merId, "UTF-8"))
                                .append("&TermUrl=").append(URLEncoder.encode(tUrl, "UTF-8"))
                                .toString()
                    }
                }
            }
        }

    }

    companion object {

        val EMPTY = PaymentModel()
        /**
         * Private, yet reachable from Payment's default argument because nested classes may use
         * the enclosing companion's private members.
         */
        private const val BONUS_MAX_AMOUNT = 500

        /**
         * The first four statuses accept both a numeric and a word code, e.g. "2" and "success"
         * both give IS_PAID; 5 to 8 are numeric only.
         */
        @PaymentStatus
        fun getPaymentStatusFromCode(code: String?) = when (code) {
            "1", "waiting" -> PaymentStatus.PAYMENT_WAITING
            "2", "success" -> PaymentStatus.IS_PAID
            "3", "error" -> PaymentStatus.BANK_CANCEL
            "4", "external" -> PaymentStatus.SEND_TO_CLUB_SYSTEM
            "5" -> PaymentStatus.CONFIRMED_BY_CLUB_SYSTEM
            "6" -> PaymentStatus.CLUB_SYSTEM_CANCEL
            "7" -> PaymentStatus.PROCESSED_BY_MANAGER
            "8" -> PaymentStatus.CONFIRM_PAYMENT
            else -> ""
        }

        /**
         * Accepts word codes only, so numeric codes such as "2" give an empty string.
         */
        @HookStatus
        fun getHookStatusByCode(code: String?) = when (code) {
            "waiting" -> HookStatus.WAITING
            "success" -> HookStatus.SUCCESS
            "error" -> HookStatus.ERROR
            "external" -> HookStatus.EXTERNAL
            else -> ""
        }
    }

    /**
     * These annotation classes only mark String fields and functions; nothing checks that an
     * annotated value is one of the constants.
     */
    annotation class HookStatus {
        companion object {
            const val WAITING = "waiting"
            const val ERROR = "error"
            const val EXTERNAL = "external"
            const val SUCCESS = "success"
        }
    }

    annotation class PaymentStatus {
        companion object {
            const val IS_PAID = "is_paid"
            const val BANK_CANCEL = "bank_cancel"
            const val SEND_TO_CLUB_SYSTEM = "send_to_club_system"
            const val CONFIRMED_BY_CLUB_SYSTEM = "in_club_system"
            const val PAYMENT_WAITING = "payment_waiting"
            const val CLUB_SYSTEM_CANCEL = "club_system_cancel"
            const val PROCESSED_BY_MANAGER = "processed_by_manager"
            /**
             * The constant name differs from its value "3d_secure_required", which
             * getPaymentStatusFromCode returns for code "8".
             */
            const val CONFIRM_PAYMENT = "3d_secure_required"
        }
    }

    annotation class PaymentMethods {
        companion object {
            const val GOOGLE_PAY = "googlePay"
            const val SBER_PAY = "sberPay"
            const val PAYMENT_GATE = "paymentGate"
        }
    }

    annotation class PaymentTypes {
        companion object {
            const val ACCOUNT = "account"
            const val CARD = "card"
            const val DEBT = "debt"
            const val MIXED = "mixed"
            const val BONUS = "bonus"
            const val ACCOUNT_FREE = "account_free"

            /**
             * "mixed" is not listed, so it gives an empty string, as do null and any other unknown
             * code.
             */
            @PaymentTypes
            fun toAnnotationString(code: String?) = when (code) {
                "account" -> PaymentTypes.ACCOUNT
                "card" -> PaymentTypes.CARD
                "debt" -> PaymentTypes.DEBT
                "bonus" -> PaymentTypes.BONUS
                "account_free" -> PaymentTypes.ACCOUNT_FREE
                else -> ""
            }
        }
    }

    /**
     * Plain flow-name constants; no field in this model is annotated with Flows.
     */
    annotation class Flows {
        companion object {
            const val RENTAL = "rental"
            const val BOOKING = "booking"
            const val REFILL = "refill"
            const val PROLONGATE = "prolongate"
            const val COURSE = "course"
            const val DEBT = "debt"
            const val SHOP = "shop"
        }
    }
}
