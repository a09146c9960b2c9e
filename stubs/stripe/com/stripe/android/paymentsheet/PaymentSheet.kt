// Stand-in for Stripe's PaymentSheet (a billing service, not rebuilt): it shows nothing and answers
// Canceled, unless a test's own call sets nextResult; a blank client secret fails.
package com.stripe.android.paymentsheet

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity

sealed class PaymentSheetResult {
    object Completed : PaymentSheetResult()
    object Canceled : PaymentSheetResult()
    class Failed(val error: Throwable) : PaymentSheetResult()
}

fun interface PaymentSheetResultCallback {
    fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult)
}

/**
 * The activity is ignored; Stripe's PaymentSheet registers an activity-result launcher with it, so
 * it must be built before the activity starts.
 */
class PaymentSheet(activity: ComponentActivity, private val callback: PaymentSheetResultCallback) {
    fun presentWithSetupIntent(setupIntentClientSecret: String) {
        val result = if (setupIntentClientSecret.isBlank()) {
            PaymentSheetResult.Failed(IllegalArgumentException("The setup intent client secret is blank"))
        } else {
            nextResult
        }
        // The sheet answers once the user leaves it, after the presenting call has returned.
        Handler(Looper.getMainLooper()).post { callback.onPaymentSheetResult(result) }
    }

    companion object {
        /** The answer of each sheet: Canceled unless a test's own call sets another. */
        @JvmStatic
        var nextResult: PaymentSheetResult = PaymentSheetResult.Canceled
    }
}
