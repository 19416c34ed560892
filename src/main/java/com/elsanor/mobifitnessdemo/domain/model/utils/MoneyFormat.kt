/*
 * Writes amounts as number, space, sign. US symbols keep a dot as the decimal point, and "0.##"
 * drops trailing zeros and adds no grouping: with sign "$", 12.50 gives "12.5 $", 1000 gives "1000
 * $" and 3.456 gives "3.46 $".
 */
package com.elsanor.mobifitnessdemo.domain.model.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** How the club shows money: its currency (ISO code and sign) and amounts with up to two decimals. */
data class MoneyFormat(val currencyCode: String, val currencySign: String) {
    val priceDisplayFormat = DecimalFormat("0.##", DecimalFormatSymbols(Locale.US))

    fun format(number: Number): String = "${priceDisplayFormat.format(number)} $currencySign"
}
