/*
 * Plain JVM tests, without Robolectric, of PaymentModel's lookups and checks. Server codes map to
 * status, hook and type constants, with "" for null or unknown codes. Secure parameters become a
 * form-encoded query. The empty, configured, type-availability and max checks are pinned for small
 * models.
 */
package com.elsanor.mobifitnessdemo.domain.model.entity

import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.HookStatus
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentStatus
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PaymentModelTest {
    @Test
    fun serverCodesMapToStatusesHooksAndTypes() {
        assertEquals(PaymentStatus.PAYMENT_WAITING, PaymentModel.getPaymentStatusFromCode("1"))
        assertEquals(PaymentStatus.IS_PAID, PaymentModel.getPaymentStatusFromCode("success"))
        assertEquals(PaymentStatus.BANK_CANCEL, PaymentModel.getPaymentStatusFromCode("3"))
        assertEquals(PaymentStatus.CONFIRM_PAYMENT, PaymentModel.getPaymentStatusFromCode("8"))
        assertEquals("", PaymentModel.getPaymentStatusFromCode(null))

        assertEquals(HookStatus.EXTERNAL, PaymentModel.getHookStatusByCode("external"))
        assertEquals("", PaymentModel.getHookStatusByCode("4"))

        assertEquals(PaymentTypes.ACCOUNT_FREE, PaymentTypes.toAnnotationString("account_free"))
        // MIXED is not accepted as an annotation string, so it gives "".
        assertEquals("", PaymentTypes.toAnnotationString(PaymentTypes.MIXED))
    }

    @Test
    fun secureParametersAreUrlEncodedOrEmptyWhenOneIsMissing() {
        // The arguments go in as MD, TermUrl and PaReq, but the output puts PaReq first. A space
        // becomes "+", "&" becomes "%26" and "/" becomes "%2F".
        assertEquals("PaReq=a+b%26c&MD=tx%2F1&TermUrl=https%3A%2F%2Fclub%2Freturn",
                PaymentModel.SecureParameters("tx/1", "https://club/return", "a b&c").toStringParam())
        // One null part empties the whole string.
        assertEquals("", PaymentModel.SecureParameters(null, "url", "req").toStringParam())
    }

    @Test
    fun modelChecks() {
        assertTrue(PaymentModel().isEmpty())
        assertFalse(PaymentModel(cardTransferInfo = PaymentModel.CardTransferInfo()).isEmpty())
        // A blank flow counts as not configured.
        assertTrue(PaymentModel.InitProperties(flow = " ").isNotConfigured)
        assertFalse(PaymentModel.InitProperties(flow = PaymentModel.Flows.SHOP).isNotConfigured)

        val depositsFirst = PaymentModel(selectionProperties = PaymentModel.Properties(paymentsTypeMap = linkedMapOf(
                PaymentTypes.ACCOUNT to emptyList(), PaymentTypes.CARD to emptyList())))
        // A map whose first key is ACCOUNT counts as deposits-only even with CARD after it.
        assertTrue(depositsFirst.isSeveralTypesAvailable())
        assertTrue(depositsFirst.isOnlyDepositsAvailable())
        assertTrue(PaymentModel().isSeveralTypesAvailable())
        assertFalse(PaymentModel().isOnlyDepositsAvailable())

        // With default amounts, a bonus entry's max is 500 and a deposit's max is 0.
        assertEquals(500, PaymentModel.Payment(PaymentTypes.BONUS).max)
        assertEquals(0, PaymentModel.Payment(PaymentTypes.ACCOUNT).max)
    }
}
