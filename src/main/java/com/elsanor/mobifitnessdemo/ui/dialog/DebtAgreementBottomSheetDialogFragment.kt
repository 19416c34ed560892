/*
 * Shows the debt agreement text in a bottom sheet. The sheet is one TextView built in code, with
 * no layout file, and show adds it under a fixed tag.
 */
package com.elsanor.mobifitnessdemo.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.elsanor.mobifitnessdemo.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The terms of recurrent payments that the payment form asks the member to agree to. */
class DebtAgreementBottomSheetDialogFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            // The same padding from the screen_padding dimension is used on all four sides.
            val padding = resources.getDimensionPixelSize(R.dimen.screen_padding)
            setPadding(padding, padding, padding, padding)
            setText(R.string.payment_debt_agreement_text)
        }

    companion object {
        /**
         * The tag lets the fragment manager find the sheet; each call to show adds a new sheet,
         * even under the same tag.
         */
        private const val TAG = "debt_agreement"

        fun show(fragmentManager: FragmentManager) {
            DebtAgreementBottomSheetDialogFragment().show(fragmentManager, TAG)
        }
    }
}
