/*
 * Small String helpers; takeIfNotBlank turns null, "" and whitespace-only text into null.
 */
package com.elsanor.mobifitnessdemo.utils

fun String?.takeIfNotBlank(): String? = this?.takeIf { it.isNotBlank() }

/** Parses user input such as "12", "12.5" or "12,5"; anything else is 0. */
fun String?.toFloatNumberOrZero(): Float = this?.replace(',', '.')?.toFloatOrNull() ?: 0f
