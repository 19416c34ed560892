/*
 * Robolectric tests of the barcode screen in two modes. One is the club card, opened with no
 * extras; the other is the time-limited pass, opened through startPass. Every test signs in by
 * writing a name and card number to the account preferences before the activity starts. RxClock
 * drives the pass countdown and the brightness checks. The tests pin the barcode bitmap, the error
 * view for numbers a format cannot encode, the countdown and refresh of the pass code, and how
 * brightness and the image background follow the pass type.
 */
package com.elsanor.mobifitnessdemo.ui.fragment

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.RxClock
import com.elsanor.mobifitnessdemo.app
import com.elsanor.mobifitnessdemo.database.ClubPass
import com.elsanor.mobifitnessdemo.idleFor
import com.elsanor.mobifitnessdemo.startScreen
import com.elsanor.mobifitnessdemo.text
import com.elsanor.mobifitnessdemo.ui.common.DesignFragment
import com.elsanor.mobifitnessdemo.writeAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeFragmentTest {
    @get:Rule
    val clock = RxClock()

    @Before
    fun signIn() {
        writeAccount("user_name" to "Anna Petrova", "card_number" to "4600123456789")
    }

    private fun startPass() = startScreen(DesignFragment.ARG_SCREEN to "local/barcode", "arg_barcode" to "4600123456789", "arg_isPass" to true)

    private fun bitmapOf(view: ImageView) = (view.drawable as BitmapDrawable).bitmap

    @Test
    fun clubCardShowsNameNumberAndBarcodeInClubFormatAtFullBrightness() {
        writeAccount("barcode_type" to "qrcode")
        // With no extras the club card screen opens, showing the data written to the preferences
        // above.
        val activity = startScreen().get()

        assertEquals("Anna Petrova", activity.text(R.id.name))
        assertEquals("4600123456789", activity.text(R.id.card_number))
        val bitmap = bitmapOf(activity.findViewById(R.id.barcodeImageView))
        assertEquals("a QR code is square", bitmap.width, bitmap.height)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.barcodeErrorView).visibility)
        // 1f is the window's full brightness override.
        assertEquals(1f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun contentTheFormatRefusesShowsTheErrorView() {
        // blank means CODE39, which has no lowercase letters; EAN13 has no letters at all
        for ((type, number, shown) in listOf(Triple(" ", "abc", "CODE39"), Triple("EAN13", "ABC", "EAN13"))) {
            // This overwrites the card number from signIn, and each round starts a new activity.
            writeAccount("barcode_type" to type, "card_number" to number)
            val activity = startScreen().get()

            // A refused number keeps the screen open instead of closing it.
            assertFalse(activity.isFinishing)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.barcodeErrorView).visibility)
            assertEquals("The card number can't be shown as a $shown barcode", activity.text(R.id.barcodeErrorView))
            assertEquals(View.GONE, activity.findViewById<View>(R.id.barcodeImageView).visibility)
        }
    }

    @Test
    fun passCountsDownAsksForUpdateAndRefreshGivesNewCode() {
        app.clubServer.passLifetimeSeconds = 3
        val activity = startPass().get()
        val firstCode = activity.text(R.id.card_number)
        assertTrue(activity.text(R.id.active_until_date).startsWith("Active until "))
        // The code is hidden, yet its text can still be read, and the refresh check relies on
        // that.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_number).visibility)

        // the first tick comes after a second and shows the whole lifetime
        clock.advance(1000)
        assertEquals("3 s left", activity.text(R.id.active_until_seconds))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.need_update_code).visibility)
        // Three more ticks bring the count from 3 down to 0, and reaching 0 shows the update
        // prompt.
        clock.advance(3000)
        assertEquals("0 s left", activity.text(R.id.active_until_seconds))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.need_update_code).visibility)

        activity.findViewById<View>(R.id.refresh_code).performClick()
        // Runs the refresh work posted to the main thread before the new code is read.
        idleFor(0)
        assertNotEquals(firstCode, activity.text(R.id.card_number))
        assertTrue(activity.text(R.id.card_number).startsWith("4600123456789:"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.need_update_code).visibility)
        clock.advance(2000)
        // After the refresh the count starts over from 3, so two seconds leave 2.
        assertEquals("2 s left", activity.text(R.id.active_until_seconds))
    }

    @Test
    fun pocketKeyPassBackgroundFollowsSystemBrightness() {
        app.clubServer.passType = ClubPass.QRCodeType.POCKET_KEY
        val resolver = app.contentResolver
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 10)
        val activity = startPass().get()
        val image = activity.findViewById<ImageView>(R.id.barcodeImageView)
        // The test compares the red channel of the image background at low and at high system
        // brightness.
        val lowBrightnessGray = Color.red((image.background as ColorDrawable).color)

        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        clock.advance(500)
        // Moves the rx clock, then the looper, so the screen sees the new setting before the
        // colour is read again.
        idleFor(300)
        val highBrightnessGray = Color.red((image.background as ColorDrawable).color)

        assertTrue("$lowBrightnessGray > $highBrightnessGray", lowBrightnessGray > highBrightnessGray)
        // This pass type does not force full window brightness.
        assertNotEquals(1f, activity.window.attributes.screenBrightness)
    }
}
