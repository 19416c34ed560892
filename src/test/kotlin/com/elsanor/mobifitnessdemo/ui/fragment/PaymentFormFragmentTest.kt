/*
 * Robolectric tests of the "payment_mixed" payment form. Each test stores a PaymentModel under
 * "p1" on app.clubServer and opens the screen with that id. It then types amounts and clicks
 * buttons, and checks the amounts shown, what the server holds afterwards and the activity result.
 * Some payments leave the app, through the payment page, the Google Pay sheet or a return link.
 * These are finished by bankAnswers or by advancing RxClock, which lets the screen's status check
 * run.
 */
package com.elsanor.mobifitnessdemo.ui.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.RxClock
import com.elsanor.mobifitnessdemo.app
import com.elsanor.mobifitnessdemo.card
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentMethods
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentTypes
import com.elsanor.mobifitnessdemo.entry
import com.elsanor.mobifitnessdemo.idleFor
import com.elsanor.mobifitnessdemo.payment
import com.elsanor.mobifitnessdemo.startScreen
import com.elsanor.mobifitnessdemo.stubs.GooglePayService
import com.elsanor.mobifitnessdemo.text
import com.elsanor.mobifitnessdemo.ui.activity.DesignActivity
import com.elsanor.mobifitnessdemo.ui.common.DesignFragment
import com.elsanor.mobifitnessdemo.utils.ARG_PARAM_ID
import com.elsanor.mobifitnessdemo.utils.IntentUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PaymentFormFragmentTest {
    @get:Rule
    val clock = RxClock()

    /**
     * The helper entries hold 300 in bonuses and 500 on the deposit.
     */
    private val bonus = entry(PaymentTypes.BONUS, 300)
    private val deposit = entry(PaymentTypes.ACCOUNT, 500)

    private fun open(payment: PaymentModel): ActivityController<DesignActivity> {
        // putPayment replaces whatever "p1" held, so one test can open several screens in turn.
        app.clubServer.putPayment("p1", payment)
        return startScreen(DesignFragment.ARG_SCREEN to "payment_mixed", ARG_PARAM_ID to "p1")
    }

    private fun Activity.click(id: Int) {
        // Asserting enabled first makes a disabled button fail the test, instead of a click that
        // does nothing.
        assertTrue(findViewById<View>(id).isEnabled)
        findViewById<View>(id).performClick()
        idleFor(0)
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * isShown is true only if the view and all its ancestors are visible.
     */
    private fun Activity.isShown(id: Int) = findViewById<View>(id).isShown

    /** The bank answers, the member comes back from the payment page, and the status check runs. */
    private fun ActivityController<DesignActivity>.bankAnswers(paid: Boolean?) {
        // null stores no answer, so the transaction stays unanswered.
        paid?.let { app.clubServer.answerTransaction("p1", it) }
        // Calling pause and then resume replays leaving the app and returning to it.
        pause().resume()
        // 30 s of rx time lets the timer-driven status check run.
        clock.advance(30_000)
    }

    /**
     * Returns the result code that the close button sets, after checking that it finished the
     * activity.
     */
    private fun Activity.closeResult(): Int {
        click(R.id.paymentFormResultCLoseButton)
        assertTrue(isFinishing)
        return shadowOf(this).resultCode
    }

    @Test
    fun payingWithBonusDepositAndCardOnThePaymentPage() {
        val controller = open(payment(1000, bonus, deposit, card))
        val activity = controller.get()
        assertEquals("1000 ₽", activity.text(R.id.paymentFormTotalAmountView))
        // The card pays what bonuses and the 500 deposit leave: 1000 - 0 - 500 = 500.
        assertEquals("500 ₽", activity.text(R.id.paymentFormCardValueField))

        activity.type(R.id.payment_enter_bonus, "200")
        // Bonuses lower the total itself, 1000 - 200 = 800, and the card then pays 800 - 500 =
        // 300.
        assertEquals("800 ₽", activity.text(R.id.paymentFormTotalAmountView))
        assertEquals("1000 ₽", activity.text(R.id.paymentFormOriginAmountView))
        assertEquals("300 ₽", activity.text(R.id.paymentFormCardValueField))
        assertEquals("The rest is paid by card", activity.text(R.id.paymentFormCardDescriptionView))

        activity.click(R.id.paymentFormPayButton)
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(app.clubServer.getPayment("p1").cardTransferInfo!!.paymentGateUrl, page.dataString)
        val balances = app.clubServer.getPayment("p1").selectionMap
        assertEquals(100f, balances.getValue(PaymentTypes.BONUS).amount)
        // selectionMap holds what stays on each balance: 300 - 200 = 100 in bonuses and 500 - 500
        // = 0 on the deposit.
        assertEquals(0f, balances.getValue(PaymentTypes.ACCOUNT).amount)

        controller.bankAnswers(paid = true)
        assertEquals("Payment succeeded", activity.text(R.id.paymentFormResultMessageView))
        assertEquals(Activity.RESULT_OK, activity.closeResult())
    }

    @Test
    fun partsStayWithinBalancesLimitsAndThePrice() {
        val activity = open(payment(1000, entry(PaymentTypes.BONUS, 700), deposit, card)).get()
        // bonuses pay at most their max (500), the deposit at most its balance and what the bonuses leave
        activity.type(R.id.payment_enter_bonus, "900")
        // 900 is cut to the bonus max of 500, not to the 700 balance.
        assertEquals("500", activity.text(R.id.payment_enter_bonus))
        activity.type(R.id.paymentFormAccountDepositField, "800")
        // The deposit is cut to 500, which is both its balance and the 1000 - 500 that the bonuses
        // leave.
        assertEquals("500", activity.text(R.id.paymentFormAccountDepositField))
        assertEquals("0 ₽", activity.text(R.id.paymentFormCardValueField))
        assertEquals("Paid in full by deposits", activity.text(R.id.paymentFormCardDescriptionView))

        activity.type(R.id.paymentFormAccountDepositField, "120.5")
        // Decimals count: 1000 - 500 - 120.5 = 379.5 is left for the card.
        assertEquals("379.5 ₽", activity.text(R.id.paymentFormCardValueField))

        // without mixed payments the deposit can't be edited and pays as much as it can
        val fixed = open(payment(300, bonus, deposit, card, mixed = false)).get()
        assertFalse(fixed.findViewById<View>(R.id.paymentFormAccountDepositField).isEnabled)
        // The deposit pays min(500, 300) = 300 by itself and covers the whole price.
        assertEquals("300", fixed.text(R.id.paymentFormAccountDepositField))
        assertEquals("0 ₽", fixed.text(R.id.paymentFormCardValueField))
    }

    @Test
    fun debtPaysTheWholePriceWhileOn() {
        val activity = open(payment(1000, bonus, deposit, card, entry(PaymentTypes.DEBT, 0))).get()
        // Switch clicks take effect at once, without idling the looper.
        activity.findViewById<View>(R.id.paymentFormDebtSwitch).performClick()
        assertEquals("Pay later", activity.text(R.id.paymentFormPayButton))
        assertEquals(0.5f, activity.findViewById<View>(R.id.paymentFormCardContainer).alpha)
        activity.findViewById<View>(R.id.paymentFormDebtSwitch).performClick()
        assertEquals("Pay", activity.text(R.id.paymentFormPayButton))
        assertEquals(1f, activity.findViewById<View>(R.id.paymentFormCardContainer).alpha)

        activity.findViewById<View>(R.id.paymentFormDebtSwitch).performClick()
        activity.click(R.id.paymentFormPayButton)
        assertTrue(activity.isFinishing)
        // With the debt on, paying closes the screen at once with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val balances = app.clubServer.getPayment("p1").selectionProperties.paymentsTypeMap
        assertEquals(300, balances.getValue(PaymentTypes.BONUS).single().amount)
        // Both balances stay untouched because the debt takes the whole price.
        assertEquals(500, balances.getValue(PaymentTypes.ACCOUNT).single().amount)
    }

    @Test
    fun recurrentPaymentWaitsForTheDebtAgreement() {
        val activity = open(payment(1000, card, recurrent = true)).get()
        assertTrue(activity.isShown(R.id.paymentFormDebtAgreementContainer))
        // The pay button stays disabled until the agreement box is checked.
        assertFalse(activity.findViewById<View>(R.id.paymentFormPayButton).isEnabled)

        activity.findViewById<View>(R.id.descriptionDebtAgreementTextView).performClick()
        idleFor(0)
        // single() needs exactly one fragment in the activity's manager.
        val fragment = activity.supportFragmentManager.fragments.single() as PaymentFormFragment
        // The agreement text opens a child fragment tagged "debt_agreement" inside the form.
        assertTrue(fragment.childFragmentManager.findFragmentByTag("debt_agreement")!!.isAdded)

        activity.findViewById<View>(R.id.paymentDebtAgreementCheckView).performClick()
        assertTrue(activity.findViewById<View>(R.id.paymentFormPayButton).isEnabled)
    }

    @Test
    fun depositsAlonePayAtOnceOrNotAtAll() {
        val activity = open(payment(400, deposit)).get()
        // 400 fits in the 500 deposit, so the deposit pays alone.
        assertEquals("Part of the price is paid from the deposit", activity.text(R.id.paymentFormAccountDepositDescriptionView))
        activity.click(R.id.paymentFormPayButton)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // 500 - 400 = 100 stays on the deposit after the immediate payment.
        assertEquals(100f, app.clubServer.getPayment("p1").selectionMap.getValue(PaymentTypes.ACCOUNT).amount)

        val short = open(payment(1000, deposit)).get()
        assertEquals("Not enough funds", short.text(R.id.paymentFormAccountDepositDescriptionView))
        // 1000 exceeds the 500 deposit and no other way is offered, so paying stays disabled.
        assertFalse(short.findViewById<View>(R.id.paymentFormPayButton).isEnabled)
    }

    @Test
    fun refusedAndUnansweredTransactionsCloseAsCancelled() {
        // false is a refusal and null leaves the bank silent. Both rounds reuse "p1" on a fresh
        // screen.
        for ((paid, message) in listOf(false to "The payment was refused",
                null to "The payment is still being processed, check it later")) {
            val controller = open(payment(1000, card))
            controller.get().click(R.id.paymentFormPayButton)
            controller.bankAnswers(paid)
            assertEquals(message, controller.get().text(R.id.paymentFormResultMessageView))
            assertEquals(Activity.RESULT_CANCELED, controller.get().closeResult())
        }
    }

    @Test
    fun googlePayShowsWhenReadyAndPaysWithItsToken() {
        val googlePay = PaymentModel.Method.GooglePay("gate", "merchant-1", "Club")
        val withGooglePay = payment(1000, entry(PaymentTypes.CARD, 0, "card", googlePay))
        val notReady = open(withGooglePay).get()
        // isReadyToPay starts false, so the button stays hidden.
        assertFalse(notReady.isShown(R.id.paymentFormGooglePayButton))

        // It is set before the second screen opens, and that screen shows the button.
        app.paymentManager.googlePay.isReadyToPay = true
        val controller = open(withGooglePay)
        val activity = controller.get()
        activity.click(R.id.paymentFormGooglePayButton)
        val sheet = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GooglePayService.ACTION_PAYMENT_SHEET, sheet.intent.action)
        // The request carries the price with two decimals, "1000.00".
        assertTrue(sheet.intent.getStringExtra(GooglePayService.EXTRA_PAYMENT_REQUEST)!!.contains("\"totalPrice\":\"1000.00\""))

        // Delivers an OK result carrying a token to the form.
        shadowOf(activity).receiveResult(sheet.intent, Activity.RESULT_OK,
                Intent().putExtra(GooglePayService.EXTRA_PAYMENT_TOKEN, "token-42"))
        idleFor(0)
        val committed = app.clubServer.getPayment("p1").commitProperties
        // The token is committed with the GOOGLE_PAY method and a null first field.
        assertEquals(PaymentModel.CommitProperties(null, PaymentMethods.GOOGLE_PAY, "token-42"), committed)

        app.clubServer.answerTransaction("p1", true)
        // 2 s of rx time is enough here for the status check to report success.
        clock.advance(2000)
        assertEquals("Payment succeeded", activity.text(R.id.paymentFormResultMessageView))
    }

    @Test
    fun sberPayReturnDeepLinkChecksThePayment() {
        val sberPay = PaymentModel.Method.External(PaymentMethods.SBER_PAY)
        val controller = open(payment(1000, entry(PaymentTypes.CARD, 0, "card", sberPay)))
        val activity = controller.get()
        activity.click(R.id.paymentFormSberPayButton)
        // no SberPay app here, so the payment page opens instead
        val info = app.clubServer.getPayment("p1").cardTransferInfo!!
        // Without a handler, the form falls back to the gateway URL in a view intent.
        assertEquals(info.paymentGateUrl, shadowOf(activity).nextStartedActivity.dataString)
        // The stored link must end with backUrl set to IntentUtils.sberDeepLink, the app's return
        // address.
        assertTrue(info.sberDeepLink!!.endsWith("backUrl=" + IntentUtils.sberDeepLink))

        app.clubServer.answerTransaction("p1", true)
        // newIntent delivers the return link to the running activity, and that starts the check.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(IntentUtils.sberDeepLink)))
        clock.advance(2000)
        assertEquals("Payment succeeded", activity.text(R.id.paymentFormResultMessageView))
    }

    @Test
    fun paymentThatTheServerLacksHasNoVariants() {
        val activity = startScreen(DesignFragment.ARG_SCREEN to "payment_mixed", ARG_PARAM_ID to "missing").get()
        // An unknown id gives no variants, so the message shows instead of the form.
        assertEquals("There are no ways to pay for this", activity.text(R.id.paymentFormResultMessageView))
        assertFalse(activity.isShown(R.id.paymentFormButtonsContainer))
        // Nothing is started for a missing payment.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(Activity.RESULT_CANCELED, activity.closeResult())
    }
}
