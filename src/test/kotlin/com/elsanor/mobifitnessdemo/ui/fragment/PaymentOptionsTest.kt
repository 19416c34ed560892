/*
 * Robolectric tests of the mixed payment form for payment p1, which @Before puts on the app's club
 * server with a price of 1000, two deposits (200 and 700), two bonus accounts (50 and 400) and the
 * promo code SPRING worth 150. Each test goes through choose. It taps a control on the form,
 * checks which option screen was launched and that it carries p1, and opens that screen. It then
 * makes a choice there and brings the form back before the test reads the form's views.
 * enterPromoCode and pick are the two kinds of choice: typing a code, or tapping a list row.
 */
package com.elsanor.mobifitnessdemo.ui.fragment

import android.app.Activity
import android.graphics.Paint
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.app
import com.elsanor.mobifitnessdemo.card
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentTypes
import com.elsanor.mobifitnessdemo.entry
import com.elsanor.mobifitnessdemo.idleFor
import com.elsanor.mobifitnessdemo.payment
import com.elsanor.mobifitnessdemo.startScreen
import com.elsanor.mobifitnessdemo.text
import com.elsanor.mobifitnessdemo.ui.activity.DesignActivity
import com.elsanor.mobifitnessdemo.ui.common.DesignFragment
import com.elsanor.mobifitnessdemo.ui.dialog.AlertDialogFragment
import com.elsanor.mobifitnessdemo.utils.ARG_PARAM_ID
import com.elsanor.mobifitnessdemo.writeAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentOptionsTest {
    private val form by lazy { startScreen(DesignFragment.ARG_SCREEN to "payment_mixed", ARG_PARAM_ID to "p1") }

    @Before
    fun putPayment() {
        writeAccount("design" to "cards")
        app.clubServer.putPromoCode("SPRING", 150)
        app.clubServer.putPayment("p1", payment(1000, card,
                entry(PaymentTypes.ACCOUNT, 200, "Main deposit"), entry(PaymentTypes.ACCOUNT, 700, "Gift deposit"),
                entry(PaymentTypes.BONUS, 50, "Club bonuses"), entry(PaymentTypes.BONUS, 400, "Partner bonuses")))
    }

    /** Taps [id] on the form, makes the choice on the screen it starts, and comes back to the form. */
    private fun choose(id: Int, screen: String, choice: (Activity) -> Unit): DesignActivity {
        val formActivity = form.get()
        formActivity.findViewById<View>(id).performClick()
        val started = shadowOf(formActivity).nextStartedActivity
        assertEquals(screen, started.getStringExtra(DesignFragment.ARG_SCREEN))
        assertEquals("p1", started.getStringExtra(ARG_PARAM_ID))
        val option = startScreen(started).get()
        choice(option)
        // The choice has to close the option screen; a choice that leaves it open fails here
        // rather than in the form's assertions.
        assertTrue(option.isFinishing)
        // Pausing and resuming the form stands in for it coming back to the foreground after the
        // option screen closes.
        form.pause().resume()
        idleFor(0)
        return formActivity
    }

    private fun enterPromoCode(code: String) = choose(R.id.paymentFormPromoCodeContainer, "promo_code_edit") {
        it.findViewById<EditText>(R.id.promoCodeField).setText(code)
        it.findViewById<View>(R.id.promoCodeApplyButton).performClick()
    }

    private fun pick(id: Int, screen: String, position: Int) = choose(id, screen) {
        val list = it.findViewById<ListView>(R.id.paymentSelectListView)
        // Under Robolectric the list gets no layout pass, so its rows must be built from the
        // adapter here; otherwise getChildAt(position) would give null.
        shadowOf(list).populateItems()
        // The row's position also serves as its item id.
        list.performItemClick(list.getChildAt(position), position, position.toLong())
    }

    @Test
    fun knownPromoCodeLowersTheTotal() {
        val activity = enterPromoCode("SPRING")
        assertEquals("SPRING", activity.text(R.id.paymentFormPromoCodeValueView))
        // SPRING takes 150 off 1000, leaving 850.
        assertEquals("850 ₽", activity.text(R.id.paymentFormTotalAmountView))
        val original = activity.findViewById<TextView>(R.id.paymentFormOriginAmountView)
        assertEquals("1000 ₽", original.text.toString())
        // The old price must stay visible and be drawn struck through.
        assertTrue(original.isShown && original.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
    }

    @Test
    fun unknownPromoCodeKeepsThePriceAndSaysSo() {
        val activity = enterPromoCode("WINTER")
        // WINTER was never put on the server, so the 1000 price stands.
        assertEquals("1000 ₽", activity.text(R.id.paymentFormTotalAmountView))
        val fragment = activity.supportFragmentManager.fragments.single()
        // single() fails unless the form is the activity's only fragment and the alert is its only
        // child fragment.
        val dialog = fragment.childFragmentManager.fragments.single() as AlertDialogFragment
        val message = dialog.dialog!!.findViewById<TextView>(android.R.id.message)
        assertEquals("The promo code is incorrect", message.text.toString())
    }

    @Test
    fun chosenDepositPaysItsPart() {
        val activity = pick(R.id.paymentFormAccountDepositChangeButton, "payment_select_deposit", 1)
        // Row 1 is expected to be the 700 gift deposit; paying 700 of 1000 from it leaves 300 for
        // the card.
        assertEquals("Balance: 700 ₽", activity.text(R.id.paymentFormAccountDepositBalanceView))
        assertEquals("300 ₽", activity.text(R.id.paymentFormCardValueField))
    }

    @Test
    fun chosenBonusAccountPaysItsPart() {
        val activity = pick(R.id.paymentFormBonusDepositChangeButton, "payment_select_variant", 1)
        // Row 1 is expected to be the 400 partner bonuses, which cap the bonus part at 400.
        assertEquals("Balance: 400 bonuses", activity.text(R.id.paymentFormBonusDepositBalanceView))
        assertEquals("Up to 400 ₽ can be paid by bonuses", activity.text(R.id.paymentFormBonusDepositDescriptionView))
    }
}
