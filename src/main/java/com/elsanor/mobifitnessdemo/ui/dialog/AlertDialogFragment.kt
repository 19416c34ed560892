/*
 * Shows a single message with an OK button. The builder resolves the string resource when
 * setMessage is called and stores the text in the fragment's arguments, so the message survives
 * the dialog being recreated. The OK button has no listener and only closes the dialog.
 */
package com.elsanor.mobifitnessdemo.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/** A message with an OK button. */
class AlertDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(requireArguments().getString(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    class AlertDialogBuilder(private val context: Context) {
        private var message: String? = null

        // Without setMessage, the message argument is null and the dialog shows no message.
        fun setMessage(@StringRes resId: Int) = apply { message = context.getString(resId) }

        fun build() = AlertDialogFragment().apply { arguments = bundleOf(ARG_MESSAGE to message) }
    }

    companion object {
        private const val ARG_MESSAGE = "arg_message"
    }
}
