/*
 * Lists the entries of one payment type, deposits or bonus accounts, as "name: amount" using the
 * club's money format. It reads the payment from the club server when the view is created. A tap
 * records the chosen entry with selectPayment and finishes the activity, which returns the member
 * to the previous screen.
 */
package com.elsanor.mobifitnessdemo.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel.PaymentTypes
import com.elsanor.mobifitnessdemo.ui.common.DesignFragment
import com.elsanor.mobifitnessdemo.utils.getParamId

/** Picks which deposit (ACCOUNT) or bonus account (BONUS) pays its part of a payment. */
class PaymentSelectFragment : DesignFragment() {
    override fun getComponentName() = SCREEN_DEPOSIT

    override fun getCanvasLayoutId(variant: String) = R.layout.component_payment_select

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val paramId = arguments?.getParamId().orEmpty()
        // Any screen name other than SCREEN_VARIANT, including a missing one, lists deposits.
        val type = if (arguments?.getString(ARG_SCREEN) == SCREEN_VARIANT) PaymentTypes.BONUS else PaymentTypes.ACCOUNT
        val payment = app.clubServer.getPayment(paramId)
        val entries = payment.selectionProperties.paymentsTypeMap[type].orEmpty()
        val format = payment.selectionProperties.moneyFormat
        val listView = view.findViewById<ListView>(R.id.paymentSelectListView)
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                entries.map { "${it.name}: ${format?.format(it.amount) ?: it.amount}" })
        listView.setOnItemClickListener { _, _, position, _ ->
            app.clubServer.selectPayment(paramId, entries[position])
            requireActivity().finish()
        }
    }

    companion object {
        const val SCREEN_DEPOSIT = "payment_select_deposit"
        const val SCREEN_VARIANT = "payment_select_variant"

        fun newInstance(screen: String, arguments: Bundle?) = PaymentSelectFragment().apply {
            // The given extras are merged after the screen name, so an ARG_SCREEN among them
            // replaces it.
            this.arguments = getArgBundle(screen).apply { arguments?.let(::putAll) }
        }
    }
}
