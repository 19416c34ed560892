/*
 * Lets the member edit a payment's promo code on the club server. onViewCreated reads the payment
 * id from the arguments and fills the field from the payment's initial properties. The apply
 * button saves the trimmed text under that same id and then finishes the whole activity.
 */
package com.elsanor.mobifitnessdemo.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.ui.common.DesignFragment
import com.elsanor.mobifitnessdemo.utils.getParamId

/** Enters the promo code of a payment; the payment form shows whether the club accepted it. */
class PromoCodeEditFragment : DesignFragment() {
    override fun getComponentName() = SCREEN

    override fun getCanvasLayoutId(variant: String) = R.layout.component_promo_code_edit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing id becomes "", and that "" is used for both reading and saving.
        val paramId = arguments?.getParamId().orEmpty()
        val field = view.findViewById<EditText>(R.id.promoCodeField)
        field.setText(app.clubServer.getPayment(paramId).initialProperties.promoCode)
        view.findViewById<View>(R.id.promoCodeApplyButton).setOnClickListener {
            app.clubServer.setPromoCode(paramId, field.text.toString().trim())
            requireActivity().finish()
        }
    }

    companion object {
        const val SCREEN = "promo_code_edit"

        fun newInstance(screen: String, arguments: Bundle?) = PromoCodeEditFragment().apply {
            // putAll runs after the screen bundle is built, so the caller's values win on any
            // shared key.
            this.arguments = getArgBundle(screen).apply { arguments?.let(::putAll) }
        }
    }
}
