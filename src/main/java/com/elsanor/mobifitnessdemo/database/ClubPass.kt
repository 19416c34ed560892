/*
 * Carries a pass exactly as the server's strings give it. type defaults to ONE_TIME, and
 * QRCodeType holds the allowed type values as constants.
 */
package com.elsanor.mobifitnessdemo.database

/** A one-time pass of a member to the club: the QR code's content and how long it stays valid. */
data class ClubPass(
        val code: String,
        val validUntil: String,
        val validSeconds: String,
        @QRCodeType
        val type: String = QRCodeType.ONE_TIME,
) {
    annotation class QRCodeType {
        companion object {
            const val ONE_TIME = "one_time"
            const val POCKET_KEY = "pocket_key"
        }
    }
}
