/*
 * Opens a promo-code or payment-selection screen as a new DesignActivity. Its extras name the
 * screen under ARG_SCREEN and carry the payment's paramId under ARG_PARAM_ID. DesignActivity hands
 * all extras to the new fragment as its arguments, so that screen works on the same payment.
 */
package com.elsanor.mobifitnessdemo.ui.common

import android.app.Activity
import android.content.Intent
import com.elsanor.mobifitnessdemo.ui.activity.DesignActivity
import com.elsanor.mobifitnessdemo.ui.fragment.PaymentSelectFragment
import com.elsanor.mobifitnessdemo.ui.fragment.PromoCodeEditFragment
import com.elsanor.mobifitnessdemo.utils.ARG_PARAM_ID

fun Activity.startDesignPromoCodeEdit(paramId: String) = startDesignScreen(PromoCodeEditFragment.SCREEN, paramId)

fun Activity.startDesignSelectPaymentDeposit(paramId: String) = startDesignScreen(PaymentSelectFragment.SCREEN_DEPOSIT, paramId)

fun Activity.startDesignSelectPaymentVariant(paramId: String) = startDesignScreen(PaymentSelectFragment.SCREEN_VARIANT, paramId)

private fun Activity.startDesignScreen(screen: String, paramId: String) = startActivity(
        Intent(this, DesignActivity::class.java)
                .putExtra(DesignFragment.ARG_SCREEN, screen)
                .putExtra(ARG_PARAM_ID, paramId))
