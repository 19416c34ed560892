/*
 * Shows a club card number or a pass code as a barcode image, encoded on the device with ZXing.
 * The fragment reads the barcode string and pass flag from its arguments. On screen ready or on a
 * refresh click it asks the presenter to load data, and the presenter answers through onDataLoaded
 * with a BarcodeViewState. When no countdown is running, createBarcode draws the bitmap and sets
 * the screen brightness. For a pass it also starts a per-second expiration countdown that shows a
 * refresh prompt at zero. The two Rx subscriptions are the shared state: reloads and onDestroy
 * cancel them, and a live countdown stops onDataLoaded from redrawing.
 */
package com.elsanor.mobifitnessdemo.ui.fragment

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringDef

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.database.ClubPass
import com.elsanor.mobifitnessdemo.mvp.presenter.BarcodePresenter
import com.elsanor.mobifitnessdemo.mvp.view.BarcodeView
import com.elsanor.mobifitnessdemo.mvp.viewstate.BarcodeViewState
import com.elsanor.mobifitnessdemo.ui.common.DesignFragment
import com.elsanor.mobifitnessdemo.ui.common.DesignMvpFragment
import com.elsanor.mobifitnessdemo.ui.widgets.setTextOrHide
import com.elsanor.mobifitnessdemo.ui.widgets.adapter.card_aware.CardAwareProvider
import com.elsanor.mobifitnessdemo.ui.widgets.adapter.card_aware.wrapInCard
import com.elsanor.mobifitnessdemo.utils.LogHelper
import com.elsanor.mobifitnessdemo.utils.takeIfNotBlank
import com.elsanor.mobifitnessdemo.utils.TimeUtils

import java.util.EnumMap
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class BarcodeFragment : DesignMvpFragment<BarcodeView, BarcodePresenter>(), BarcodeView, ViewTreeObserver.OnPreDrawListener {
    /**
     * The allowed values for the barcode type setting. barCodeType uppercases the setting before
     * getBarcodeFormat matches it against these.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(BarCodeTypes.EAN_8, BarCodeTypes.EAN_13, BarCodeTypes.CODE_128, BarCodeTypes.CODE_39, BarCodeTypes.QR_CODE, BarCodeTypes.CODE_93)
    annotation class BarCodeTypes {
        companion object {
            const val EAN_8 = "EAN8"
            const val EAN_13 = "EAN13"
            const val CODE_128 = "CODE128"
            const val CODE_39 = "CODE39"
            const val QR_CODE = "QRCODE"
            const val CODE_93 = "CODE93"
        }
    }

    /**
     * Pass expiration countdown. It is never reset to null, only cancelled or replaced. While it
     * is active, onDataLoaded leaves the drawn barcode alone.
     */
    private var countSubscription: Subscription? = null
    /**
     * Polls system brightness every 500 ms for pocket-key passes. observeBrightness won't start a
     * second poller while this one is active.
     */
    private var brightnessSubscription: Subscription? = null

    private lateinit var activeUntilDate: TextView
    private lateinit var activeUntilSeconds: TextView
    private lateinit var needUpdateCode: TextView
    private lateinit var refreshCodeButton: TextView

    private lateinit var barcodeDataContainer: View
    private lateinit var barcodeImageView: ImageView
    private lateinit var barcodeErrorView: TextView

    private lateinit var name: TextView
    private lateinit var cardNumber: TextView
    private lateinit var progressIndicator: ProgressBar

    /**
     * Used only for non-pass codes, because passes are always QR. Any unmatched string falls back
     * to CODE_39, so a setting like "PDF417" is drawn as CODE_39.
     */
    private fun getBarcodeFormat() = when (barCodeType) {
        BarCodeTypes.QR_CODE -> BarcodeFormat.QR_CODE
        BarCodeTypes.EAN_8 -> BarcodeFormat.EAN_8
        BarCodeTypes.EAN_13 -> BarcodeFormat.EAN_13
        BarCodeTypes.CODE_128 -> BarcodeFormat.CODE_128
        BarCodeTypes.CODE_39 -> BarcodeFormat.CODE_39
        BarCodeTypes.CODE_93 -> BarcodeFormat.CODE_93
        else -> BarcodeFormat.CODE_39
    }

    /**
     * When takeIfNotBlank yields null, this falls back to CODE_39. Uppercasing lets a setting of
     * "ean13" match EAN_13.
     */
    private val barCodeType: String
        @BarCodeTypes
        get() = accountPrefs.getSettings().barcodeType.takeIfNotBlank()?.toUpperCase() ?: BarCodeTypes.CODE_39

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(view: View) {
        cardNumber = view.findViewById(R.id.card_number)
        name = view.findViewById(R.id.name)
        barcodeImageView = view.findViewById(R.id.barcodeImageView)
        barcodeDataContainer = view.findViewById(R.id.barcodeDataContainer)
        barcodeErrorView = view.findViewById(R.id.barcodeErrorView)
        activeUntilDate = view.findViewById(R.id.active_until_date)
        activeUntilSeconds = view.findViewById(R.id.active_until_seconds)
        needUpdateCode = view.findViewById(R.id.need_update_code)

        refreshCodeButton = view.findViewById(R.id.refresh_code)
        // Reloads with the same arguments; a missing barcode becomes "" and a missing pass flag
        // becomes false. It cancels both timers so that the next non-loading state passes the
        // check in onDataLoaded and draws a fresh code.
        refreshCodeButton.setOnClickListener {
            presenter.loadData(arguments?.getString(ARG_BARCODE) ?: "", arguments?.getBoolean(ARG_PASS) ?: false)
            needUpdateCode.visibility = View.GONE
            countSubscription?.unsubscribe()
            brightnessSubscription?.unsubscribe()
        }

        progressIndicator = view.findViewById(R.id.progress_indicator)
        // In landscape the image gets its own height dimension, and requestLayout applies it.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            barcodeImageView.layoutParams.height = resources.getDimensionPixelSize(R.dimen.bar_code_height_in_landscape)
            barcodeImageView.requestLayout()
        }
        // onPreDraw removes this listener on the first draw pass and returns true, so drawing is
        // never cancelled.
        barcodeImageView.viewTreeObserver.addOnPreDrawListener(this)
    }

    /**
     * Runs on every screen-ready event. Old timers are cancelled and the seconds label stays
     * hidden until the new countdown ticks.
     */
    override fun onScreenReady() {
        super.onScreenReady()
        countSubscription?.unsubscribe()
        brightnessSubscription?.unsubscribe()
        activeUntilSeconds.visibility = View.GONE
        presenter.loadData(arguments?.getString(ARG_BARCODE) ?: "", arguments?.getBoolean(ARG_PASS) ?: false)
    }

    override fun onDestroy() {
        super.onDestroy()
        countSubscription?.unsubscribe()
        brightnessSubscription?.unsubscribe()
    }

    /**
     * A loading state only shows the progress bar and returns, so the previous content stays on
     * screen.
     */
    override fun onDataLoaded(data: BarcodeViewState) {
        progressIndicator.visibility = if (data.isLoading) View.VISIBLE else View.GONE
        if (data.isLoading) return

        name.setTextOrHide(data.username)
        cardNumber.text = data.code
        // The card number is shown only for non-pass codes. The image is hidden when the code is
        // null or empty.
        cardNumber.visibility = if (!data.isPass) View.VISIBLE else View.GONE
        barcodeImageView.visibility = if (!data.code.isNullOrEmpty()) View.VISIBLE else View.GONE

        if (data.isPass) {
            // A missing validUntil is formatted from "". The date label is hidden whenever the
            // formatted text is empty.
            val activeUntil = TimeUtils.getFullDateFormat(data.validUntil ?: "")
            activeUntilDate.visibility = if (activeUntil.isNotEmpty()) View.VISIBLE else View.GONE
            activeUntilDate.text = getString(R.string.bar_code_active_until, activeUntil)
            activeUntilSeconds.text = getString(R.string.bar_code_active_seconds, data.validSeconds.toString())
            // The seconds label is shown only if a countdown subscription has ever been created,
            // even a cancelled one.
            activeUntilSeconds.visibility = if (countSubscription != null) View.VISIBLE else View.GONE
        }
        // The barcode is drawn only when no countdown is live, so states that arrive mid-countdown
        // leave the image and timer alone. An empty code is never encoded.
        if (countSubscription == null || countSubscription!!.isUnsubscribed) {
            if (!data.code.isNullOrEmpty()) {
                createBarcode(data)
            }
        }
    }

    /**
     * Keeps the screen on and forces full window brightness. With no activity nothing happens, and
     * any exception is only logged.
     */
    private fun setFullBrightness() {
        try {
            activity?.window?.apply {
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                val layoutParams = attributes
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                attributes = layoutParams
            }
        } catch (e: Exception) {
            LogHelper.e("FullBrightness", "making full brightness for screen failure", e)
        }

    }

    override fun onPreDraw(): Boolean {
        barcodeImageView.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }

    /**
     * A pass is always a QR code. The width is the image view's current width. QR is square
     * (height equals width), and other formats use a fixed height dimension. A pass gets a
     * transparent background (0) so the view's background colour shows through; other codes get
     * white.
     */
    private fun createBarcode(state: BarcodeViewState) {
        val data = state.code ?: ""
        val format = if (state.isPass) BarcodeFormat.QR_CODE else getBarcodeFormat()
        val width = barcodeImageView.width
        val height = if (format == BarcodeFormat.QR_CODE) barcodeImageView.width else resources.getDimensionPixelSize(R.dimen.bar_code_height)
        val bitmap = encodeAsBitmap(data, format, width, height, background = if (state.isPass) 0 else Color.WHITE)
        barcodeImageView.setImageBitmap(bitmap)
        // For a pocket-key pass the background is set once without animation and then tracked by
        // polling. Every other code forces full brightness instead.
        if (state.passType == ClubPass.QRCodeType.POCKET_KEY && state.isPass) {
            refreshBackgroundBasedOnBrightness(false)
            observeBrightness()
        } else {
            setFullBrightness()
        }
        // A null bitmap means encoding failed and onCreateBarCodeError has already shown the
        // error.
        onBarcodeGenerated(bitmap != null)
        if (state.isPass) {
            // A null or non-numeric validSeconds becomes 0. That gives a single tick after one
            // second, showing 0 and the refresh prompt.
            startExpirationCounter(state.validSeconds?.toIntOrNull() ?: 0)
        }
    }

    /**
     * The empty error handler ends polling silently if the stream fails.
     */
    private fun observeBrightness() {
        if (brightnessSubscription != null && !brightnessSubscription!!.isUnsubscribed) return
        brightnessSubscription = Observable.interval(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({
            refreshBackgroundBasedOnBrightness()
        }, {
        })
    }

    private fun toRgb(gray: Int) = Color.rgb(gray, gray, gray)

    private fun refreshBackgroundBasedOnBrightness(animate: Boolean = true) {
        // Skipped when the fragment is not resumed, so no system setting is read in the
        // background.
        if (!isResumed) return
        // The system brightness setting, 0 to 255, is scaled down to 0..1. Below 0.6 the gray grows
        // linearly from 76 toward 255. For example, 0.3 gives 179 * 0.5 = 89 + 76 = 165, and 0 gives 255
        // (white). At 0.6 or above the gray is 76.
        val brightness = Settings.System.getFloat(requireContext().contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1f) / 255
        val oldColor = (barcodeImageView.background as ColorDrawable).color
        val newColor =
                if (brightness != -1f && brightness < 0.6f) toRgb((179 * (1 - (brightness / 0.6f))).toInt() + 76)
                else toRgb(76)
        // An unchanged colour does no work. The first call from createBarcode paints at once.
        // Later changes blend from the old colour to the new one over 250 ms through
        // ArgbEvaluator, and each frame goes through updateBarcodeBackgroundColor.
        if (oldColor == newColor) return
        if (!animate) {
            updateBarcodeBackgroundColor(newColor)
            return
        }
        val animator = ValueAnimator.ofObject(ArgbEvaluator(), oldColor, newColor)
        animator.addUpdateListener { updateBarcodeBackgroundColor(it.animatedValue as Int) }
        animator.duration = 250
        animator.start()
    }

    /**
     * Paints the image background and the surrounding card in the same colour so they read as one
     * surface. Frames that arrive after the fragment stops being resumed are dropped.
     */
    private fun updateBarcodeBackgroundColor(color: Int) {
        if (!isResumed) return
        barcodeImageView.setBackgroundColor(color)
        barcodeDataContainer.wrapInCard(cornersStyle = CardAwareProvider.Corners.ALL_CORNERS, cardColor = color)
    }

    /**
     * Only CODE_39 content is checked, against 43 allowed characters: digits, uppercase letters,
     * and - . space $ / + %. For example, "ab1" throws with "a b" listed.
     */
    private fun checkBarcodeContent(data: String, barcodeFormat: BarcodeFormat) {
        if (TextUtils.isEmpty(data)) return
        if (BarcodeFormat.CODE_39 != barcodeFormat) return
        val wrongSymbols = data.filter { "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".indexOf(it) == -1 }.toList()
        if (!wrongSymbols.isEmpty()) {
            throw IllegalArgumentException("Barcode content has wrong symbols: " + TextUtils.join(" ", wrongSymbols))
        }
    }

    private fun onBarcodeGenerated(success: Boolean) {
        barcodeErrorView.visibility = if (success) View.GONE else View.VISIBLE
        barcodeImageView.visibility = if (success) View.VISIBLE else View.GONE
        barcodeImageView.alpha = 1f
        barcodeDataContainer.visibility = View.VISIBLE
    }

    /**
     * MultiFormatWriter may return a matrix of another size than requested, so the result's own
     * width and height size the bitmap.
     */
    private fun encodeAsBitmap(data: String, format: BarcodeFormat, reqWidth: Int, reqHeight: Int,
                               @ColorInt foreground: Int = Color.BLACK, @ColorInt background: Int = 0): Bitmap? {
        try {
            // Throws IllegalArgumentException for unsupported CODE_39 content, which the catch below
            // shows as the barcode error.
            checkBarcodeContent(data, format)
            // UTF-8 is passed as the character set, and margin 0 removes the quiet zone so the
            // code fills the view.
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hints[EncodeHintType.MARGIN] = 0
            val result = MultiFormatWriter().encode(data, format, reqWidth, reqHeight, hints)
            val width = result.width
            val height = result.height
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                // Pixels are row-major, so with width 3 the module at x=2, y=1 lands at index 5.
                // Set modules get the foreground colour; all others get the background.
                val offset = y * width
                for (x in 0 until width) {
                    pixels[offset + x] = if (result.get(x, y)) foreground else background
                }
            }
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, width, 0, 0, width, height)
            }
        } catch (e: WriterException) {
            onCreateBarCodeError(e)
            return null
        } catch (e: IllegalArgumentException) {
            onCreateBarCodeError(e)
            return null
        }
    }

    private fun onCreateBarCodeError(e: Throwable) {
        LogHelper.e("BarCode", "generate barcode failure", e)
        // The message names the type from the settings (barCodeType), even for passes, which are
        // encoded as QR.
        barcodeErrorView.text = spellingResHelper.getString(R.string.err_msg_barcode_generate_for_club_barcode_type, barCodeType)
        onBarcodeGenerated(false)
    }

    /**
     * Replaces any earlier countdown. interval emits 0, 1, 2 and so on, one per second, and take(n
     * + 1) keeps ticks 0..n. With 30, the label shows 30 after one second and 0 after 31 seconds,
     * when the refresh prompt appears.
     */
    private fun startExpirationCounter(expirationSeconds: Int) {
        countSubscription?.unsubscribe()
        countSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .take(expirationSeconds + 1).observeOn(AndroidSchedulers.mainThread())
                .subscribe { tick ->
                    // Counts the remaining seconds down and asks for a new code once it has expired
                    val secondsLeft = expirationSeconds - tick
                    activeUntilSeconds.text = getString(R.string.bar_code_active_seconds, secondsLeft.toString())
                    activeUntilSeconds.visibility = View.VISIBLE
                    if (secondsLeft <= 0) {
                        needUpdateCode.visibility = View.VISIBLE
                    }
                }
    }

    companion object {
        private const val ARG_BARCODE = "arg_barcode"
        private const val ARG_PASS = "arg_isPass"

        /**
         * The screen bundle comes first and the extra arguments are copied over it, so a duplicate
         * key takes the value from the extras.
         */
        fun newInstance(screen: String, arguments: Bundle? = null): BarcodeFragment {
            val fragment = BarcodeFragment()
            val args = DesignFragment.getArgBundle(screen)
            arguments?.apply { args.putAll(this) }
            fragment.arguments = args
            return fragment
        }

        /**
         * Writes into the given bundle, or a new one, and returns it. The result is meant for
         * newInstance's arguments parameter, which is how the fragment later reads the barcode and
         * pass flag.
         */
        fun withArguments(arguments: Bundle? = null, barcode: String, isPass: Boolean): Bundle {
            val args = arguments ?: Bundle()
            args.putString(ARG_BARCODE, barcode)
            args.putBoolean(ARG_PASS, isPass)
            return args
        }
    }

    override fun getComponentName() = "local/barcode"

    /**
     * Every variant uses the same layout.
     */
    override fun getCanvasLayoutId(variant: String) = R.layout.component_barcode

}
