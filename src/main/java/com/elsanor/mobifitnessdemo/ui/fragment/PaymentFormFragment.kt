/*
 * Renders a payment form that splits an order amount among bonus points, an account deposit, a
 * card and a debt option, and passes every user change to the presenter. The presenter answers
 * with a PaymentFormViewModel through onDataChanged. That method stores the model, hides the
 * sections, picks a branch by the status string and redraws from the stored model. While the user
 * edits, input fields and the bonus slider echo values locally, and their text watchers are
 * detached around programmatic writes so a redraw does not feed back into the presenter. Payment
 * buttons start web, Google Pay or deep-link flows, whose results return through onPaymentFinished
 * and onSberpayPaymentSucceed. Final statuses close the host activity with RESULT_OK or
 * RESULT_CANCELED.
 */
package com.elsanor.mobifitnessdemo.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.android.integration.PaymentManager
import com.elsanor.mobifitnessdemo.domain.model.utils.MoneyFormat
import com.elsanor.mobifitnessdemo.mvp.presenter.PaymentFormPresenter
import com.elsanor.mobifitnessdemo.mvp.view.PaymentFormView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.PaymentFormViewModel
import com.elsanor.mobifitnessdemo.ui.common.DesignFragment
import com.elsanor.mobifitnessdemo.ui.common.DesignMvpFragment
import com.elsanor.mobifitnessdemo.ui.common.startDesignPromoCodeEdit
import com.elsanor.mobifitnessdemo.ui.common.startDesignSelectPaymentDeposit
import com.elsanor.mobifitnessdemo.ui.common.startDesignSelectPaymentVariant
import com.elsanor.mobifitnessdemo.ui.dialog.AlertDialogFragment
import com.elsanor.mobifitnessdemo.ui.dialog.DebtAgreementBottomSheetDialogFragment
import com.elsanor.mobifitnessdemo.ui.widgets.AppIconCheckableView
import com.elsanor.mobifitnessdemo.ui.widgets.AppIconView
import com.elsanor.mobifitnessdemo.ui.widgets.AppSlider
import com.elsanor.mobifitnessdemo.ui.widgets.AppSwitch
import com.elsanor.mobifitnessdemo.ui.widgets.AppTextView4
import com.elsanor.mobifitnessdemo.ui.widgets.DecimalDigitsInputFilter
import com.elsanor.mobifitnessdemo.ui.widgets.setTextOrHide
import com.elsanor.mobifitnessdemo.utils.IntentUtils
import com.elsanor.mobifitnessdemo.utils.ThemeUtils
import com.elsanor.mobifitnessdemo.utils.getParamId
import com.elsanor.mobifitnessdemo.utils.toFloatNumberOrZero

/**
 * Acts as the presenter's PaymentFormView and as the PaymentManager.PaymentProcessor that runs
 * payment flows. All lateinit views are bound in onViewCreated, and every update method assumes
 * that has already happened.
 */
class PaymentFormFragment : DesignMvpFragment<PaymentFormView, PaymentFormPresenter>(), PaymentFormView, PaymentManager.PaymentProcessor {
    private lateinit var paymentFormPromoCodeContainer: View
    private lateinit var paymentFormTotalContainer: View
    private lateinit var paymentFormBonusDepositContainer: View
    private lateinit var paymentFormAccountDepositContainer: View
    private lateinit var paymentFormAccountFreeContainer: View
    private lateinit var paymentFormDebtContainer: View
    private lateinit var paymentFormButtonsContainer: View
    private lateinit var paymentFormResultMessageContainer: View
    private lateinit var paymentFormDebtAgreementContainer: View

    private lateinit var paymentDebtAgreementCheckView: AppIconCheckableView
    private lateinit var descriptionDebtAgreementTextView: AppTextView4
    private lateinit var paymentEnterBonusTextFieldView: EditText
    private lateinit var paymentFormOriginAmountView: TextView
    private lateinit var paymentFormBonusDepositSlider: AppSlider
    private lateinit var paymentFormAccountDepositField: EditText
    private lateinit var paymentFormDebtSwitch: AppSwitch
    private lateinit var paymentFormAccountDepositChangeButton: Button
    private lateinit var paymentFormPayButton: TextView
    private lateinit var paymentFormGooglePayButton: View
    private lateinit var paymentFormGooglePayButtonBlack: View
    private lateinit var paymentFormSberPayButton: View
    private lateinit var paymentFormSberPayButtonBlack: View
    private lateinit var paymentFormProgressBar: View
    private lateinit var paymentFormPromoCodeIconView: AppIconView
    private lateinit var paymentFormPromoCodeActionView: TextView
    private lateinit var paymentFormPromoCodeLabelView: TextView
    private lateinit var paymentFormPromoCodeValueView: TextView
    private lateinit var paymentFormGiftIconView: AppIconView
    private lateinit var paymentFormTotalAmountView: TextView
    private lateinit var paymentFormAmountLabelView: TextView
    private lateinit var paymentFormResultMessageView: TextView
    private lateinit var paymentFormResultCLoseButton: Button
    private lateinit var paymentFormBonusDepositBalanceView: AppTextView4
    private lateinit var paymentFormBonusDepositSliderCurrentValue: AppTextView4
    private lateinit var paymentFormBonusDepositDescriptionView: AppTextView4
    private lateinit var paymentFormAccountDepositBalanceView: AppTextView4
    private lateinit var paymentFormAccountDepositDescriptionView: AppTextView4
    private lateinit var paymentFormDebtDescriptionView: AppTextView4
    private lateinit var paymentFormBonusDepositChangeButton: Button
    private lateinit var paymentFormAccountDepositCurrencyView: AppTextView4
    private lateinit var paymentFormCardContainer: View
    private lateinit var paymentFormCardValueField: AppTextView4
    private lateinit var paymentFormCardDescriptionView: AppTextView4

    /**
     * The last model pushed by the presenter. It starts as EMPTY, so listeners that read
     * model.fields before the first onDataChanged still get a non-null value.
     */
    private var model = PaymentFormViewModel.EMPTY

    /**
     * Stays null until onMoneyFormatChanged runs. The formatting calls then fall back: "0" in
     * updateBonusValueLocally, number.toString() in getAmountText, and a null text elsewhere.
     */
    private var moneyFormat: MoneyFormat? = null

    /**
     * The watchers are kept in fields so they can be removed and re-added around programmatic
     * setText calls.
     */
    private var accountFieldTextWatcher: TextWatcher? = null
    private var bonusFieldTextWatcher: TextWatcher? = null

    /**
     * Must be assigned before onResume, which is the first place it is read; a read before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var paymentManager: PaymentManager

    /**
     * Holds whichever of the two button variants initPaymentButtons chose. Visibility, enabling
     * and clickability are applied only to the chosen one, so the other keeps its layout state.
     */
    private lateinit var gpayButton: View
    private lateinit var sberButton: View

    override fun getComponentName() = "payment_mixed"

    @SuppressLint("ClickableViewAccessibility")
    private fun initFields() {
        // Assigning the flag replaces every other paint flag, leaving only strike-through so the
        // original amount reads as crossed out.
        paymentFormOriginAmountView.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        paymentFormPromoCodeContainer.setOnClickListener { presenter.selectPromoCode() }
        paymentFormBonusDepositSlider.valueFrom = 0f
        // Only drags report fromUser = true. The programmatic value set in updateBonusDeposit does
        // not re-enter updateBonusValueLocally from here.
        paymentFormBonusDepositSlider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                updateBonusValueLocally(value)
            }
        }
        // The presenter hears about the bonus amount only when the finger lifts, not on every
        // slider step. Returning false lets the slider still process the touch itself.
        paymentFormBonusDepositSlider.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_UP -> {
                    presenter.setBonusAmount(paymentFormBonusDepositSlider.value)
                }
            }
            return@setOnTouchListener false
        }
        // Assigning the array replaces any input filters declared in the layout.
        paymentFormAccountDepositField.filters = DecimalDigitsInputFilter().inArray()

        accountFieldTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every edit, including clearing the field, is converted with toFloatNumberOrZero
                // and sent to the presenter as the account share.
                val accountAmount = s?.toString().toFloatNumberOrZero()
                presenter.setAccountAmount(accountAmount)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        }
        paymentFormAccountDepositField.addTextChangedListener(
            accountFieldTextWatcher
        )

        // Typed bonus values go to the presenter on each edit. updateBonusValueLocally detaches
        // this watcher while it writes, so slider moves are not sent a second time through the
        // text field.
        bonusFieldTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = s?.toString().toFloatNumberOrZero()
                presenter.setBonusAmount(value)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }

        paymentEnterBonusTextFieldView.addTextChangedListener(bonusFieldTextWatcher)

        paymentFormDebtSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked != model.fields.debt.isOn) {
                presenter.toggleDebtActivated()
            }
        }
        paymentFormAccountDepositChangeButton.setOnClickListener { presenter.selectDeposit() }
        paymentFormBonusDepositChangeButton.setOnClickListener { presenter.selectBonus() }

        // Tapping the agreement text opens the agreement bottom sheet in the child fragment
        // manager.
        descriptionDebtAgreementTextView.setOnClickListener { view ->
            DebtAgreementBottomSheetDialogFragment.show(childFragmentManager)
        }
        // The presenter receives the confirmation state. The pay button's enabled state then comes
        // back through model.isPaymentEnabled in the next onDataChanged.
        paymentDebtAgreementCheckView.setCheckedChangeListener { isCheck ->
            presenter.setDebtAgreementConfirmed(isCheck)
        }
    }

    /**
     * Every view must be found before initFields and initPaymentButtons run, because both
     * dereference the lateinit views and read palette.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        paymentFormPromoCodeContainer = view.findViewById(R.id.paymentFormPromoCodeContainer)
        paymentFormTotalContainer = view.findViewById(R.id.paymentFormTotalContainer)
        paymentFormBonusDepositContainer =
            view.findViewById(R.id.paymentFormBonusDepositContainer)
        paymentFormAccountDepositContainer =
            view.findViewById(R.id.paymentFormAccountDepositContainer)
        paymentFormAccountFreeContainer =
            view.findViewById(R.id.paymentFormAccountFreeContainer)
        paymentFormDebtContainer = view.findViewById(R.id.paymentFormDebtContainer)
        paymentFormButtonsContainer = view.findViewById(R.id.paymentFormButtonsContainer)
        paymentFormResultMessageContainer =
            view.findViewById(R.id.paymentFormResultMessageContainer)
        paymentFormDebtAgreementContainer =
            view.findViewById(R.id.paymentFormDebtAgreementContainer)
        paymentDebtAgreementCheckView =
            view.findViewById(R.id.paymentDebtAgreementCheckView)
        descriptionDebtAgreementTextView = view.findViewById(R.id.descriptionDebtAgreementTextView)

        paymentEnterBonusTextFieldView =
            view.findViewById(R.id.payment_enter_bonus)
        paymentFormOriginAmountView =
            view.findViewById(R.id.paymentFormOriginAmountView)
        paymentFormBonusDepositSlider =
            view.findViewById(R.id.paymentFormBonusDepositSlider)
        paymentFormAccountDepositField =
            view.findViewById(R.id.paymentFormAccountDepositField)
        paymentFormDebtSwitch = view.findViewById(R.id.paymentFormDebtSwitch)
        paymentFormAccountDepositChangeButton =
            view.findViewById(R.id.paymentFormAccountDepositChangeButton)
        paymentFormPayButton =
            view.findViewById(R.id.paymentFormPayButton)
        paymentFormGooglePayButton =
            view.findViewById(R.id.paymentFormGooglePayButton)
        paymentFormGooglePayButtonBlack =
            view.findViewById(R.id.paymentFormGooglePayButtonBlack)
        paymentFormSberPayButton =
            view.findViewById(R.id.paymentFormSberPayButton)
        paymentFormSberPayButtonBlack =
            view.findViewById(R.id.paymentFormSberPayButtonBlack)
        paymentFormProgressBar =
            view.findViewById(R.id.paymentFormProgressBar)
        paymentFormPromoCodeIconView =
            view.findViewById(R.id.paymentFormPromoCodeIconView)
        paymentFormPromoCodeActionView =
            view.findViewById(R.id.paymentFormPromoCodeActionView)
        paymentFormPromoCodeLabelView =
            view.findViewById(R.id.paymentFormPromoCodeLabelView)
        paymentFormPromoCodeValueView =
            view.findViewById(R.id.paymentFormPromoCodeValueView)
        paymentFormGiftIconView =
            view.findViewById(R.id.paymentFormGiftIconView)
        paymentFormTotalAmountView =
            view.findViewById(R.id.paymentFormTotalAmountView)
        paymentFormAmountLabelView =
            view.findViewById(R.id.paymentFormAmountLabelView)
        paymentFormResultMessageView =
            view.findViewById(R.id.paymentFormResultMessageView)
        paymentFormResultCLoseButton =
            view.findViewById(R.id.paymentFormResultCLoseButton)
        paymentFormBonusDepositBalanceView =
            view.findViewById(R.id.paymentFormBonusDepositBalanceView)
        paymentFormBonusDepositSliderCurrentValue =
            view.findViewById(R.id.paymentFormBonusDepositSliderCurrentValue)
        paymentFormBonusDepositDescriptionView =
            view.findViewById(R.id.paymentFormBonusDepositDescriptionView)
        paymentFormAccountDepositBalanceView =
            view.findViewById(R.id.paymentFormAccountDepositBalanceView)
        paymentFormAccountDepositCurrencyView =
            view.findViewById(R.id.paymentFormAccountDepositCurrencyView)
        paymentFormAccountDepositDescriptionView =
            view.findViewById(R.id.paymentFormAccountDepositDescriptionView)
        paymentFormDebtDescriptionView =
            view.findViewById(R.id.paymentFormDebtDescriptionView)
        paymentFormBonusDepositChangeButton =
            view.findViewById(R.id.paymentFormBonusDepositChangeButton)
        paymentFormCardContainer = view.findViewById(R.id.paymentFormCardContainer)
        paymentFormCardValueField = view.findViewById(R.id.paymentFormCardValueField)
        paymentFormCardDescriptionView = view.findViewById(R.id.paymentFormCardDescriptionView)

        initFields()
        initPaymentButtons()
    }

    /**
     * Formats the value with priceDisplayFormat, or uses "0" when there is no format, and shows it
     * on the slider label. It then compares that string with Float.toString() of the parsed field
     * text and rewrites the field only when the two differ.
     */
    private fun updateBonusValueLocally(value: Float) {
        val str = moneyFormat?.priceDisplayFormat?.format(value.toDouble()) ?: "0"
        paymentFormBonusDepositSliderCurrentValue.text = str

        val text = paymentEnterBonusTextFieldView.text?.toString().toFloatNumberOrZero()
        if (str != text.toString()) {
            // The watcher is removed so this write does not reach setBonusAmount. The cursor is
            // then moved to the end so further typing appends.
            paymentEnterBonusTextFieldView.removeTextChangedListener(
                bonusFieldTextWatcher
            )
            paymentEnterBonusTextFieldView.setText(str)
            paymentEnterBonusTextFieldView.setSelection(
                paymentEnterBonusTextFieldView.length()
            )
            paymentEnterBonusTextFieldView.addTextChangedListener(
                bonusFieldTextWatcher
            )
        }
    }

    private fun initPaymentButtons() {
        paymentFormPayButton.setOnClickListener {
            // Each button calls the presenter with its own variant string: "paymentGate" here,
            // "sberPay" plus a deep link below, and "googlePay" from onPaymentFinished.
            presenter.payment("paymentGate")
        }

        // The variant depends on background lightness. A light background selects the variants
        // without the Black suffix; any other background selects the Black ones.
        val isTextDark = ThemeUtils.isLightColor(palette.background)
        gpayButton = if (isTextDark) paymentFormGooglePayButton else paymentFormGooglePayButtonBlack
        gpayButton.setOnClickListener {
            presenter.startGooglePayment()
        }

        sberButton = if (isTextDark) paymentFormSberPayButton else paymentFormSberPayButtonBlack
        sberButton.setOnClickListener {
            presenter.payment("sberPay", deepLink = IntentUtils.sberDeepLink)
        }
    }

    /**
     * Uses the debt label when debt is on. The pay button is shown according to isSelectionEnabled
     * and enabled according to isPaymentEnabled; the other two buttons follow their Allowed and
     * Enabled flags.
     */
    private fun updateButtons() {
        val text = if (model.fields.debt.isOn) R.string.payment_by_debt else R.string.pay
        paymentFormPayButton.setText(getString(text))
        paymentFormPayButton.isVisible = model.isSelectionEnabled
        paymentFormPayButton.isEnabled = model.isPaymentEnabled

        sberButton.isVisible = model.isSberPayAllowed
        sberButton.isEnabled = model.isSberPayEnabled

        gpayButton.isVisible = model.isGooglePayAllowed
        gpayButton.isEnabled = model.isGooglePayEnabled

        // Reads the visibilities just assigned, so the container that hideAllContainers hid comes
        // back only when at least one button has something to offer.
        paymentFormButtonsContainer.isVisible = gpayButton.isVisible
                || sberButton.isVisible
                || paymentFormPayButton.isVisible
    }

    /**
     * Resets the sections so each status branch starts from a blank form. The total and progress
     * containers are set directly in onDataChanged.
     */
    private fun hideAllContainers() {
        paymentFormPromoCodeContainer.isVisible = false
        paymentFormBonusDepositContainer.isVisible = false
        paymentFormAccountDepositContainer.isVisible = false
        paymentFormCardContainer.isVisible = false
        paymentFormDebtContainer.isVisible = false
        paymentFormButtonsContainer.isVisible = false
        paymentFormResultMessageContainer.isVisible = false
        paymentFormDebtAgreementContainer.isVisible = false
    }

    /**
     * Each call replaces the close button's listener, so the button always runs the callback of
     * the latest status.
     */
    private fun showMessage(message: String, close: () -> Unit) {
        paymentFormResultMessageContainer.isVisible = true
        paymentFormResultMessageView.setTextOrHide(message)
        paymentFormResultCLoseButton.setOnClickListener { close() }
    }

    /**
     * Shows the deposit section only when the account field is present. It then formats the
     * balance, syncs the editable share with the model and chooses a description.
     */
    private fun updateAccountDeposit() {
        val field = model.fields.account

        paymentFormAccountDepositContainer.isVisible = field.isPresent
        if (!field.isPresent) {
            return
        }
        paymentFormAccountDepositContainer.setAlphaByEnabled(field.isEnabled)

        // Сумма к оплате
        val amount = model.amount.toFloat()
        val bonus = model.fields.bonus
        // Баланс бонусов
        val bonusAmount = bonus.balance.toFloat()

        // Баланс лицевого счета
        val accountBalance = field.balance.toFloat()

        // Balances from bonuses and account are pooled. For example, amount 1000 with bonus 300
        // and account 500 gives 1000 <= 800, which is false. canPayFull is still true if a card is
        // present.
        val isBalanceEnough = amount <= bonusAmount + accountBalance
        val accountBalanceGreaterThanZero = accountBalance > 0f

        // Может оплатить полностью, если есть карта или хватает баланса
        val canPayFull = model.fields.card.isPresent || isBalanceEnough

        val accountBalanceValue = moneyFormat?.format(accountBalance)

        paymentFormAccountDepositBalanceView.text =
            getString(R.string.payment_type_balance_template, accountBalanceValue)

        paymentFormAccountDepositBalanceView.updateColors(accountBalance)

        // With a zero or negative balance the input, the currency sign and the description are
        // hidden; the balance line and the change button remain.
        paymentFormAccountDepositField.isVisible = accountBalanceGreaterThanZero
        paymentFormAccountDepositField.isEnabled = field.isEnabled && field.isEditable
        paymentFormAccountDepositCurrencyView.isVisible = accountBalanceGreaterThanZero
        paymentFormAccountDepositChangeButton.isVisible = field.canChange
        paymentFormAccountDepositChangeButton.isEnabled = field.isEnabled

        // The field is rewritten only when its parsed value differs from the model's ACCOUNT
        // share. For example, a field reading 200 against a share of 250 is reset to the formatted
        // 250, and the watcher is detached so the write is not sent back.
        val amountFloat = model.amountFloat(PaymentFormViewModel.FieldType.ACCOUNT)
        val fieldValue = paymentFormAccountDepositField.text?.toString().toFloatNumberOrZero()
        if (fieldValue != amountFloat) {
            paymentFormAccountDepositField.removeTextChangedListener(accountFieldTextWatcher)
            paymentFormAccountDepositField.setText(moneyFormat?.priceDisplayFormat?.format(amountFloat))
            paymentFormAccountDepositField.setSelection(paymentFormAccountDepositField.length())
            paymentFormAccountDepositField.addTextChangedListener(accountFieldTextWatcher)
        }

        paymentFormAccountDepositDescriptionView.isVisible = accountBalanceGreaterThanZero
        // The first match wins. A bonus balance equal to the amount gives the full-by-bonus text
        // even when there is an account balance. Then a shortfall with no card gives the
        // insufficient-funds text. With amount 1000, bonus 300, account 500 and no card, the
        // result is the insufficient-funds text.
        paymentFormAccountDepositDescriptionView.text = when {
            bonusAmount == amount -> getString(R.string.payment_full_by_bonus_account)
            !canPayFull -> getString(R.string.payment_insufficient_funds_available)
            accountBalanceGreaterThanZero -> getString(R.string.payment_with_usage_deposit_account)
            else -> ""
        }
    }

    private fun updateAccountFree() {
        paymentFormAccountFreeContainer.isVisible = model.fields.accountFree.isPresent
    }

    /**
     * The total is hidden for the "empty" status. The struck-through original appears only when
     * amountFull differs from amount: for example, 1200 against 1000 shows both, with 1200 crossed
     * out.
     */
    private fun updateAmountInfo() {
        val isNotEmpty = model.status != "empty"
        val isDifferentAmount = model.amountFull.toFloat() != model.amount.toFloat()
        paymentFormGiftIconView.isVisible = model.isGift
        paymentFormTotalAmountView.isVisible = isNotEmpty
        paymentFormTotalAmountView.text = getAmountText(model.amount)
        paymentFormOriginAmountView.isVisible = isNotEmpty && isDifferentAmount
        paymentFormOriginAmountView.text = getAmountText(model.amountFull)
        paymentFormAmountLabelView.isVisible = paymentFormTotalAmountView.isVisible
    }

    private fun updateBonusDeposit() {
        val field = model.fields.bonus
        val amountFloat = model.amountFloat(PaymentFormViewModel.FieldType.BONUS)
        // The bonus section stays hidden while the model is loading, as well as when the field is
        // absent.
        val isVisible = !model.isLoading && field.isPresent
        paymentFormBonusDepositContainer.isVisible = isVisible
        if (!isVisible) {
            return
        }

        paymentFormBonusDepositContainer.setAlphaByEnabled(field.isEnabled)
        paymentFormBonusDepositContainer.isEnabled = field.isEnabled
        paymentEnterBonusTextFieldView.isEnabled = field.isEnabled

        val max = field.availableAmount.toFloat()
        // The balance is truncated to an Int for the plural string and for the visibility checks.
        // For example, a balance of 0.7 gives count 0, which hides the label, the description and
        // the slider.
        val count = field.balance.toInt()
        val valueStr = resources.getQuantityString(R.plurals.bonuses, count, count)

        paymentFormBonusDepositBalanceView.text =
            getString(R.string.payment_type_balance_template, valueStr)
        paymentFormBonusDepositBalanceView.updateColors(count)

        paymentFormBonusDepositSliderCurrentValue.isVisible = count > 0
        // Pushes the model's BONUS share into the label and the text field, with the same watcher
        // detaching as a user drag.
        updateBonusValueLocally(amountFloat)

        paymentFormBonusDepositDescriptionView.isVisible = count > 0
        paymentFormBonusDepositDescriptionView.text =
            getString(
                R.string.payment_by_bonus_max,
                max.toInt(),
                moneyFormat?.currencySign
            )

        // The slider also needs a positive available amount. Its upper bound is assigned before
        // the value, and the value is set only when it differs, which avoids a redundant change
        // event.
        paymentFormBonusDepositSlider.isVisible = count > 0 && max > 0f
        paymentFormBonusDepositSlider.isEnabled = field.isEnabled && field.isEditable
        paymentFormBonusDepositSlider.valueTo = max
        if (paymentFormBonusDepositSlider.value != amountFloat) {
            paymentFormBonusDepositSlider.value = amountFloat
        }

        // isGone removes the button from the layout entirely instead of leaving an empty space.
        paymentFormBonusDepositChangeButton.isGone = !model.fields.bonus.hasOptions
    }

    /**
     * Shows the card section with the card's share, and a description based on which payment
     * sources cover a positive part of the amount.
     */
    private fun updateCard() {
        val field = model.fields.card
        val cardAmount = model.amountFloat(PaymentFormViewModel.FieldType.CARD)
        val isVisible = field.isPresent
        paymentFormCardContainer.isVisible = isVisible
        if (!isVisible) {
            return
        }

        // Получаем назначения платежей, которые покрывают сумму больше 0
        val coveredValues = model.amountMap.filterValues { it.toFloat() > 0f }.keys

        paymentFormCardContainer.setAlphaByEnabled(field.isEnabled)
        paymentFormCardValueField.text = getAmountText(cardAmount)

        // For example, amountMap {BONUS: 300, CARD: 700} gives a set of 2 that contains CARD, so
        // the part-by-card text is used. {BONUS: 300, ACCOUNT: 700} gives full-by-deposit. A lone
        // CARD gives full-by-card. No covered source gives an empty description.
        val description = when {
            coveredValues.size > 1 -> {
                if (coveredValues.contains(PaymentFormViewModel.FieldType.CARD))
                    getString(R.string.payment_part_by_card)
                else
                    getString(R.string.payment_full_by_deposit_account)
            }
            coveredValues.size == 1 -> {
                when (coveredValues.first()) {
                    PaymentFormViewModel.FieldType.CARD -> getString(R.string.payment_full_by_card)
                    PaymentFormViewModel.FieldType.BONUS -> getString(R.string.payment_full_by_bonus_account)
                    PaymentFormViewModel.FieldType.ACCOUNT -> getString(R.string.payment_full_by_deposit_account)
                    else -> ""
                }
            }
            else -> ""
        }
        paymentFormCardDescriptionView.text = description
    }

    /**
     * The switch appears only when debt is editable, although the container shows whenever debt is
     * present. The checked state is written only when it differs, and the listener in initFields
     * ignores values that already match the model.
     */
    private fun updateDebt() {
        val field = model.fields.debt

        paymentFormDebtContainer.isVisible = field.isPresent
        paymentFormDebtSwitch.isVisible = field.isEditable
        paymentFormDebtDescriptionView.isGone = !field.isPresent

        if (paymentFormDebtSwitch.isChecked != field.isOn) {
            paymentFormDebtSwitch.isChecked = field.isOn
        }
    }

    /**
     * A blank promoCode counts as not activated and shows the action prompt; an activated code
     * shows the label and value instead. Disabling the container keeps its click listener from
     * firing when the code is not editable.
     */
    private fun updatePromoCodeInfo() {
        paymentFormPromoCodeContainer.isVisible = model.isPromoCodeAllowed
        if (!model.isPromoCodeAllowed) {
            return
        }
        val isPromoCodeActivated = !model.promoCode.isBlank()
        paymentFormPromoCodeContainer.isEnabled = model.isPromoCodeEditable
        paymentFormPromoCodeIconView.isVisible = model.isPromoCodeEditable
        paymentFormPromoCodeActionView.isVisible = !isPromoCodeActivated
        paymentFormPromoCodeLabelView.isVisible = isPromoCodeActivated
        paymentFormPromoCodeValueView.isVisible = isPromoCodeActivated
        paymentFormPromoCodeValueView.text = model.promoCode
    }

    /**
     * Redraws the whole screen from the new model, in this order: section reset, status branch,
     * promo, amounts, buttons, then the loading and agreement flags.
     */
    override fun onDataChanged(data: PaymentFormViewModel) {
        model = data

        // Сохраняет фокус из-за изменения данных
        val activeView = view?.findFocus()
        // Hiding and rewriting views can move focus, which is why the focused view is captured
        // before this and requested again at the end.
        hideAllContainers()
        // An unrecognised status runs no branch, so only the promo, amount and button parts are
        // redrawn.
        when (model.status) {
            "form" -> updateViewStateForm()
            "empty" -> updateViewStateEmpty()
            "finish_with_success" -> updateViewStateSuccessFinish()
            "finish_with_timeout" ->
                updateViewStateTimeoutFinish()
            "finish_with_failure" -> updateViewStateFailureFinish()
        }
        updatePromoCodeInfo()
        updateAmountInfo()

        updateButtons()

        paymentFormTotalContainer.isVisible = !model.isLoading

        paymentFormProgressBar.isVisible = model.isLoading
        // This is applied after the status branch and uses data.recurrent alone, so the agreement
        // section shows in any status when the payment is recurrent.
        paymentFormDebtAgreementContainer.isVisible = data.recurrent

        // Asks the host activity to rebuild its options menu against the new model.
        activity?.invalidateOptionsMenu()

        activeView?.requestFocus()
    }

    override fun getCanvasLayoutId(variant: String) = R.layout.component_payment_form_canvas

    override fun getCardsLayoutId(variant: String) = R.layout.component_payment_form_cards

    /**
     * Maps the boolean to the same close paths the result messages use.
     */
    override fun finishWithResult(isSuccess: Boolean) {
        if(isSuccess) {
            closeWithSuccess()
        } else {
            closeWithCancel()
        }
    }

    private fun updateViewStateEmpty() {
        val message = getString(R.string.payment_without_variants)
        showMessage(message, ::closeWithCancel)
    }

    private fun updateViewStateSuccessFinish() {
        val message = getString(R.string.purchase_snackbar_success)
        showMessage(message, ::closeWithSuccess)
    }

    private fun updateViewStateFailureFinish() {
        // Unlike the other messages, this text is resolved through spellingResHelper instead of
        // getString.
        val message = spellingResHelper.getString(R.string.payment_refused)
        showMessage(message, ::closeWithCancel)
    }

    private fun updateViewStateTimeoutFinish() {
        val message = getString(R.string.payment_waiting_timeout)
        showMessage(message, ::closeWithCancel)
    }

    /**
     * Does nothing when the fragment is detached and activity is null.
     */
    internal fun closeWithSuccess() {
        activity?.apply {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    internal fun closeWithCancel() {
        activity?.apply {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Runs only for the "form" status. updateDebtAgreement runs last, so the pay button's enabled
     * state comes from isPaymentEnabled, and updateButtons applies the same value again
     * afterwards.
     */
    private fun updateViewStateForm() {
        updateBonusDeposit()
        updateAccountDeposit()
        updateCard()
        updateDebt()
        updateAccountFree()
        updateDebtAgreement()
    }


    /**
     * Hands the URL and the optional deep link to the inherited performPurchase.
     */
    override fun startWebPayFlow(url: String, deepLink: String?) {
        performPurchase(url, deepLink)
    }

    override fun startGooglePayFlow(properties: PaymentManager.PaymentProperties.GooglePay) {
        // The button stays non-clickable until onPaymentFinished makes it clickable again, which
        // blocks repeated launches during a pending payment.
        gpayButton.isClickable = false
        paymentManager.performPayment(
            requireActivity(),
            52,
            "googlePay",
            properties
        )
    }

    /**
     * Opens the deep link when some installed app can handle it, and otherwise opens the fallback
     * URL in a generic ACTION_VIEW intent.
     */
    override fun startSberPayFlow(deepLink: String, fallbackUrl: String) {
        sberButton.isClickable = false
        val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        val canUseDeepLink = IntentUtils.isIntentCanBeHandled(context, deepLinkIntent)
        if (canUseDeepLink) {
            IntentUtils.open(context, deepLinkIntent)
        } else {
            IntentUtils.open(context, Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
        }
    }

    /**
     * Reports completion to the presenter under the same "sberPay" variant string used to start
     * the flow.
     */
    override fun onSberpayPaymentSucceed() {
        presenter.onPaymentCompleted("sberPay")
    }

    /**
     * Shows a one-message alert in the child fragment manager; the presenter decides when to call
     * this.
     */
    override fun onPromoCodeWrong() {
        AlertDialogFragment.AlertDialogBuilder(requireContext())
            .setMessage(R.string.promo_code_entered_incorrectly)
            .build()
            .show(childFragmentManager, null)
    }

    /**
     * Each navigation call does nothing when the fragment is not attached to an activity.
     */
    override fun navigateToEditPromoCode(paramId: String) {
        activity?.startDesignPromoCodeEdit(paramId)
    }

    override fun navigateToSelectingPaymentVariant(paramId: String) {
        activity?.startDesignSelectPaymentVariant(paramId)
    }

    override fun navigateToSelectingPaymentDeposit(paramId: String) {
        activity?.startDesignSelectPaymentDeposit(paramId)
    }

    companion object {
        /**
         * Builds the base arguments for the screen and then merges the optional bundle into them.
         * Bundle.putAll overwrites keys that are already present.
         */
        fun newInstance(screen: String, bundle: Bundle? = null): PaymentFormFragment {
            val fragment = PaymentFormFragment()
            val args = DesignFragment.getArgBundle(screen)
            bundle?.let(args::putAll)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Creates the payments client again on every resume and then checks readiness. Success passes
     * its result to presenter::onGooglePayReady; failure reports false.
     */
    override fun onResume() {
        super.onResume()
        paymentManager.createPaymentsClient(requireActivity())
        paymentManager.preparePlatformPay(
            presenter::onGooglePayReady, { presenter.onGooglePayReady(false) },
        )
    }

    /**
     * Loads the form for the parameter id from the arguments, or for an empty string when the
     * arguments carry none.
     */
    override fun onScreenReady() {
        super.onScreenReady()
        val paramId = arguments?.getParamId().orEmpty()
        presenter.setData(paramId)
    }

    /**
     * Only the stored format and the currency sign change here. Other text picks up the new format
     * on the next onDataChanged.
     */
    override fun onMoneyFormatChanged(format: MoneyFormat?) {
        moneyFormat = format
        paymentFormAccountDepositCurrencyView.text = format?.currencySign
    }

    /**
     * Without a format the raw toString is used, so an Int 1000 shows as "1000" but a Double
     * 1000.0 shows as "1000.0".
     */
    private fun getAmountText(number: Number) =
        moneyFormat?.format(number) ?: number.toString()

    /**
     * Only dims the view to half opacity; clickability and enabled state are untouched.
     */
    private fun View.setAlphaByEnabled(enabled: Boolean) {
        alpha = if (enabled) 1f else 0.5f
    }

    /**
     * A positive value selects one tint index; zero or a negative value selects the other. The
     * same index is applied to both text and background.
     */
    private fun AppTextView4.updateColors(value: Number) {
        val index = if (value.toFloat() > 0f) 15 else 8
        setTextTintEnum(index)
        setBgTintEnum(index)
        withPalette()
    }

    private fun updateDebtAgreement() {
        paymentFormPayButton.isEnabled = model.isPaymentEnabled
    }

    /**
     * The manager parses the result and calls back with paymentData, which is sent as a
     * "googlePay" payment. The button becomes clickable again after the call, whatever the
     * outcome.
     */
    override fun onPaymentFinished(requestCode: Int, data: Intent?) {
        paymentManager.onPaymentFinished(requestCode, data) { paymentData ->
            presenter.payment("googlePay", paymentData)
        }
        gpayButton.isClickable = true
    }
}
