/*
 * Hosts every design screen in the app's one activity. On first creation it reads ARG_SCREEN from
 * the intent and builds the fragment through the screens map, with all extras as arguments;
 * without a screen it shows the card barcode. It also routes two kinds of outside answers to the
 * fragments: payment results from onActivityResult, and the SBER_PAY return deep link from
 * onNewIntent.
 */
package com.elsanor.mobifitnessdemo.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.elsanor.mobifitnessdemo.App
import com.elsanor.mobifitnessdemo.android.integration.PaymentManager
import com.elsanor.mobifitnessdemo.mvp.view.PaymentFormView
import com.elsanor.mobifitnessdemo.ui.common.DesignFragment
import com.elsanor.mobifitnessdemo.ui.fragment.BarcodeFragment
import com.elsanor.mobifitnessdemo.ui.fragment.PaymentFormFragment
import com.elsanor.mobifitnessdemo.ui.fragment.PaymentSelectFragment
import com.elsanor.mobifitnessdemo.ui.fragment.PromoCodeEditFragment
import com.elsanor.mobifitnessdemo.utils.IntentUtils

/**
 * The app's one activity: shows the screen that its intent names (extra DesignFragment.ARG_SCREEN), with
 * the intent's other extras as the screen's arguments; with none named, the member's club card.
 */
class DesignActivity : AppCompatActivity() {
    private val app get() = application as App

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate because fragments restored from saved state attach
        // during that call; this way every PaymentFormFragment, new or restored, gets the shared
        // PaymentManager.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is PaymentFormFragment) fragment.paymentManager = app.paymentManager
        }
        super.onCreate(savedInstanceState)
        // After a restore the fragment manager brings back the previous screen, so a new one is
        // made only on first creation.
        if (savedInstanceState == null) {
            val extras = intent.extras ?: Bundle()
            val screen = extras.getString(DesignFragment.ARG_SCREEN)
            val fragment = if (screen == null) {
                // The card barcode screen takes the stored card number as its code and is not a
                // pass.
                BarcodeFragment.newInstance(BARCODE, BarcodeFragment.withArguments(extras, app.accountPrefs.cardNumber, false))
            } else {
                // getValue throws NoSuchElementException for a screen name that is not in the map.
                screens.getValue(screen)(screen, extras)
            }
            // commitNow attaches the fragment before onCreate returns.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A return through the SBER_PAY deep link tells every payment form on screen that the
        // payment went through.
        if (intent.data?.toString() == IntentUtils.sberDeepLink) {
            supportFragmentManager.fragments.filterIsInstance<PaymentFormView>().forEach { it.onSberpayPaymentSucceed() }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to every fragment that is a PaymentProcessor; each must check the
        // request code itself.
        supportFragmentManager.fragments.filterIsInstance<PaymentManager.PaymentProcessor>()
                .forEach { it.onPaymentFinished(requestCode, data) }
    }

    companion object {
        private const val BARCODE = "local/barcode"

        /**
         * Each factory gets the screen name and the extras; PaymentSelectFragment uses the name to
         * tell the deposit choice from the bonus choice.
         */
        private val screens: Map<String, (String, Bundle) -> Fragment> = mapOf(
                BARCODE to BarcodeFragment::newInstance,
                "payment_mixed" to PaymentFormFragment::newInstance,
                PromoCodeEditFragment.SCREEN to PromoCodeEditFragment::newInstance,
                PaymentSelectFragment.SCREEN_DEPOSIT to PaymentSelectFragment::newInstance,
                PaymentSelectFragment.SCREEN_VARIANT to PaymentSelectFragment::newInstance,
        )
    }
}
