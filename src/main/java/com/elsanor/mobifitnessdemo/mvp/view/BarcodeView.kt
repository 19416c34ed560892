/*
 * Receives each BarcodeViewState from BarcodePresenter in order, starting with the loading state.
 */
package com.elsanor.mobifitnessdemo.mvp.view

import com.elsanor.mobifitnessdemo.mvp.viewstate.BarcodeViewState

interface BarcodeView {
    fun onDataLoaded(data: BarcodeViewState)
}
