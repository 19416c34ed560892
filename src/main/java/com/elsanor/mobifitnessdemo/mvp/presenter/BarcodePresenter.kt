/*
 * Feeds the barcode screen a series of BarcodeViewState values. A loading state comes first. For a
 * card it is followed by the card number as it is; for a pass, by the pass from the club server,
 * or by a pass state without a code if the request fails.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter

import com.elsanor.mobifitnessdemo.App
import com.elsanor.mobifitnessdemo.mvp.view.BarcodeView
import com.elsanor.mobifitnessdemo.mvp.viewstate.BarcodeViewState
import com.elsanor.mobifitnessdemo.utils.LogHelper

class BarcodePresenter(app: App) : BasePresenter<BarcodeView>(app) {

    /** Shows the card number as it is, or the pass that the club's server issues for the card now. */
    fun loadData(barcode: String, isPass: Boolean) {
        // The loading state carries no name or code; each later state replaces it whole.
        view?.onDataLoaded(BarcodeViewState(isLoading = true, isPass = isPass))
        val username = app.accountPrefs.userName
        if (!isPass) {
            view?.onDataLoaded(BarcodeViewState(username = username, code = barcode))
            return
        }
        request({ app.clubServer.getClubPass(barcode) }, { e ->
            LogHelper.e("Barcode", "loading the club pass failed", e)
            // The error state still sets isPass and ends loading, so the view stays in pass mode
            // with no code to show.
            view?.onDataLoaded(BarcodeViewState(username = username, isPass = true))
        }) { pass ->
            view?.onDataLoaded(BarcodeViewState(username = username, code = pass.code, isPass = true,
                    validUntil = pass.validUntil, validSeconds = pass.validSeconds, passType = pass.type))
        }
    }
}
