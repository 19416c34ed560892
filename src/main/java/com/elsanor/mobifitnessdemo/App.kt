/*
 * Builds the objects every screen shares. Each is created lazily on first access and then kept, so
 * all screens get the same preferences reader, server stub and payment manager for the life of the
 * process.
 */
package com.elsanor.mobifitnessdemo

import android.app.Application
import com.elsanor.mobifitnessdemo.android.integration.PaymentManager
import com.elsanor.mobifitnessdemo.database.AccountPrefs
import com.elsanor.mobifitnessdemo.stubs.ClubServer
import com.elsanor.mobifitnessdemo.stubs.GooglePayService

/** Creates and holds the objects that the screens share. */
class App : Application() {
    val accountPrefs by lazy { AccountPrefs(this) }
    val clubServer by lazy { ClubServer() }
    val paymentManager by lazy { PaymentManager(GooglePayService()) }
}
