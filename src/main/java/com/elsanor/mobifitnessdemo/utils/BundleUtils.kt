/*
 * Reads the id argument that screens receive under ARG_PARAM_ID, giving null when it is absent.
 */
package com.elsanor.mobifitnessdemo.utils

import android.os.Bundle

/** The extra that names the object a screen works on, such as the pending payment of the payment form. */
const val ARG_PARAM_ID = "arg_param_id"

fun Bundle.getParamId(): String? = getString(ARG_PARAM_ID)
