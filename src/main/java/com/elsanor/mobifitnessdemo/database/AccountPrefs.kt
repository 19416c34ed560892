/*
 * Only reads the private "account" preferences file. Every getter reads the stored value when it
 * is called, so a value written elsewhere shows on the next call.
 */
package com.elsanor.mobifitnessdemo.database

import android.content.Context

/**
 * The member's account as the sign-in left it in the "account" preferences: the club's settings, the
 * member's name and card number.
 */
class AccountPrefs(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class Settings(val barcodeType: String?, val isCardsDesign: Boolean)

    fun getSettings() = Settings(
            barcodeType = prefs.getString(KEY_BARCODE_TYPE, null),
            isCardsDesign = prefs.getString(KEY_DESIGN, null) == DESIGN_CARDS,
    )

    /**
     * A missing value reads as an empty string rather than null, here and in cardNumber.
     */
    val userName: String get() = prefs.getString(KEY_USER_NAME, null).orEmpty()

    val cardNumber: String get() = prefs.getString(KEY_CARD_NUMBER, null).orEmpty()

    companion object {
        const val PREFS_NAME = "account"
        const val KEY_BARCODE_TYPE = "barcode_type"
        const val KEY_DESIGN = "design"
        const val KEY_USER_NAME = "user_name"
        const val KEY_CARD_NUMBER = "card_number"
        const val DESIGN_CARDS = "cards"
    }
}
