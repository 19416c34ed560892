/*
 * Every field defaults to empty, so each state that BarcodePresenter sends carries only what is
 * known at that step.
 */
package com.elsanor.mobifitnessdemo.mvp.viewstate

data class BarcodeViewState(
        val isLoading: Boolean = false,
        val username: String? = null,
        val code: String? = null,
        val isPass: Boolean = false,
        val validUntil: String? = null,
        val validSeconds: String? = null,
        val passType: String? = null,
)
