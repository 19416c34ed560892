/*
 * Base for design screens. onCreateView picks the layout variant from the ARG_SCREEN argument, or
 * the component name when that is missing, and picks cards or canvas from the stored design
 * setting, so subclasses give only layout ids. onResume calls onScreenReady, so subclasses can
 * refresh each time the screen returns to the front.
 */
package com.elsanor.mobifitnessdemo.ui.common

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.elsanor.mobifitnessdemo.App
import com.elsanor.mobifitnessdemo.database.AccountPrefs
import com.elsanor.mobifitnessdemo.ui.widgets.Palette
import com.elsanor.mobifitnessdemo.utils.IntentUtils
import com.elsanor.mobifitnessdemo.utils.SpellingResHelper

/**
 * A screen of the club's design: its layout follows the club's design setting (cards or canvas), and
 * [onScreenReady] runs each time it comes to the front.
 */
abstract class DesignFragment : Fragment() {
    /**
     * Works only while the fragment is attached, since requireActivity throws otherwise.
     */
    protected val app get() = requireActivity().application as App
    protected val accountPrefs: AccountPrefs get() = app.accountPrefs
    /**
     * Created on first use and then kept for the fragment's life, so first use needs an attached
     * context.
     */
    protected val spellingResHelper by lazy { SpellingResHelper(requireContext()) }
    protected val palette by lazy { Palette(requireContext()) }

    abstract fun getComponentName(): String

    @LayoutRes
    abstract fun getCanvasLayoutId(variant: String): Int

    @LayoutRes
    open fun getCardsLayoutId(variant: String) = getCanvasLayoutId(variant)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val variant = arguments?.getString(ARG_SCREEN) ?: getComponentName()
        val layoutId = if (accountPrefs.getSettings().isCardsDesign) getCardsLayoutId(variant) else getCanvasLayoutId(variant)
        return inflater.inflate(layoutId, container, false)
    }

    override fun onResume() {
        super.onResume()
        onScreenReady()
    }

    open fun onScreenReady() {
    }

    /** Opens the payment page; the page returns to the app by the deep link that the server was given. */
    fun performPurchase(url: String, deepLink: String?) {
        IntentUtils.open(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object {
        const val ARG_SCREEN = "arg_screen"

        /**
         * Starts an argument bundle with the screen name that onCreateView and the activity's
         * screen factories read.
         */
        fun getArgBundle(screen: String) = bundleOf(ARG_SCREEN to screen)
    }
}
