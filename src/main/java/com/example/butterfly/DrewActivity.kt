/*
 * Presents Stripe's PaymentSheet for a setup intent and passes the outcome back through a shared
 * field rather than an activity result, finishing as soon as the sheet answers.
 */
package com.example.butterfly

import android.os.Bundle
import androidx.activity.ComponentActivity
import app.ble.lock.BleHelper
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult

/**
 * Shows Stripe's sheet for adding a payment method to the setup intent in the "setupIntentSecret"
 * extra. Its result goes to BleHelper.addPaymentResult, where MainActivity's onResume reads it.
 */
class DrewActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sheet is built in onCreate because Stripe's PaymentSheet must exist before the
        // activity starts, when it registers for activity results.
        val paymentSheet = PaymentSheet(this, ::onPaymentSheetResult)
        // A missing extra becomes an empty client secret rather than null.
        paymentSheet.presentWithSetupIntent(intent.getStringExtra("setupIntentSecret").orEmpty())
    }

    private fun onPaymentSheetResult(result: PaymentSheetResult) {
        BleHelper.addPaymentResult = when (result) {
            is PaymentSheetResult.Completed -> "completed"
            is PaymentSheetResult.Canceled -> "canceled"
            is PaymentSheetResult.Failed -> "failed"
        }
        finish()
    }
}
