/*
 * Converts between the server's zone-less ISO date-time and the display format, both in the
 * device's default time zone.
 */
package com.elsanor.mobifitnessdemo.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object TimeUtils {
    private const val ISO_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss"
    private const val FULL_DATE = "dd.MM.yyyy HH:mm:ss"

    /** Turns the server's ISO date and time into the full date shown to the member; "" when unparsable. */
    fun getFullDateFormat(isoDateTime: String): String = try {
        // Each call makes a new SimpleDateFormat because the class is not thread-safe. parse
        // ignores any text after the seconds.
        val date = SimpleDateFormat(ISO_DATE_TIME, Locale.US).parse(isoDateTime)
        if (date == null) "" else SimpleDateFormat(FULL_DATE, Locale.US).format(date)
    } catch (e: ParseException) {
        ""
    }

    fun toIsoDateTime(millis: Long): String = SimpleDateFormat(ISO_DATE_TIME, Locale.US).format(millis)
}
