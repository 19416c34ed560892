/*
 * Shared Robolectric helpers for the screen tests. They seed account preferences, start
 * DesignActivity with extras, move the main looper and the rx clock, read texts and build payment
 * models. Tests write preferences and server data first, then start the screen. After that they
 * use idleFor or RxClock.advance to let posted work and timers run.
 */
package com.elsanor.mobifitnessdemo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.core.os.bundleOf
import com.elsanor.mobifitnessdemo.database.AccountPrefs
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentTypes
import com.elsanor.mobifitnessdemo.domain.model.utils.MoneyFormat
import com.elsanor.mobifitnessdemo.ui.activity.DesignActivity
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit

val app get() = RuntimeEnvironment.getApplication() as App

fun writeAccount(vararg values: Pair<String, String>) {
    // commit stores the values synchronously; keys already present are overwritten and other keys
    // are kept.
    app.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .apply { values.forEach { (key, value) -> putString(key, value) } }.commit()
}

/** Starts DesignActivity as the app's callers do: the extras name the screen and carry its arguments. */
fun startScreen(vararg extras: Pair<String, Any?>): ActivityController<DesignActivity> =
        startScreen(Intent(app, DesignActivity::class.java).putExtras(bundleOf(*extras)))

fun startScreen(intent: Intent): ActivityController<DesignActivity> =
        Robolectric.buildActivity(DesignActivity::class.java, intent).setup()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the rx timers (Observable.interval) on a clock that only the test moves. */
class RxClock : ExternalResource() {
    private val scheduler = TestScheduler()

    // Only the computation scheduler is swapped, and Observable.interval uses it by default.
    override fun before() = RxJavaHooks.setOnComputationScheduler { scheduler }

    override fun after() = RxJavaHooks.reset()

    fun advance(millis: Long) {
        // The order matters. idleFor(0) first runs pending main-thread work so that subscriptions
        // exist. The rx advance then fires timers, and idleFor(millis) delivers their main-thread
        // results while moving the looper clock the same distance.
        idleFor(0)
        scheduler.advanceTimeBy(millis, TimeUnit.MILLISECONDS)
        idleFor(millis)
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

val rub = MoneyFormat("RUB", "₽")

/**
 * methods comes after the defaulted name, so passing methods also needs name given positionally,
 * as card does.
 */
fun entry(type: String, amount: Number, name: String = type, vararg methods: PaymentModel.Method) =
        PaymentModel.Payment(type = type, amount = amount, name = name, methods = methods.toList())

/** A pending payment of [price] in a shop, payable by the given entries. */
fun payment(price: Number, vararg entries: PaymentModel.Payment, mixed: Boolean = true, recurrent: Boolean = false,
            flow: String = PaymentModel.Flows.SHOP) = PaymentModel(
        initialProperties = PaymentModel.InitProperties(flow = flow, amount = price),
        selectionProperties = PaymentModel.Properties(fullPrice = price, price = price, isMixedEnabled = mixed,
                isRecurrentPay = recurrent, moneyFormat = rub, paymentsTypeMap = entries.groupBy { it.type }))

val card = entry(PaymentTypes.CARD, 0, "card", PaymentModel.Method.External(PaymentModel.PaymentMethods.PAYMENT_GATE))
