// Stand-in for Stripe's Android SDK (a billing service, not rebuilt): the members the app calls,
// with no key check and no network. Every payment answers unpaid: outcome 3 (canceled), unless a
// test's own call sets nextActionOutcome.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        private var instance: PaymentConfiguration? = null

        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
        }

        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration =
            instance ?: throw IllegalStateException("PaymentConfiguration was not initialized; call PaymentConfiguration.init()")
    }
}

/**
 * Every argument is ignored; Stripe's SDK uses the key and account id in its API calls.
 */
class Stripe(context: Context, publishableKey: String, stripeAccountId: String?, enableLogging: Boolean) {
    /** Starts the next-action screen for the payment; its result comes back to the activity. */
    fun handleNextActionForPayment(activity: Activity, clientSecret: String) {
        activity.startActivityForResult(
            Intent(ACTION_NEXT_ACTION).putExtra(EXTRA_CLIENT_SECRET, clientSecret),
            PAYMENT_REQUEST_CODE
        )
    }

    fun isPaymentResult(requestCode: Int, data: Intent?): Boolean =
        requestCode == PAYMENT_REQUEST_CODE && data != null

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        const val ACTION_NEXT_ACTION = "com.stripe.android.NEXT_ACTION"
        const val EXTRA_CLIENT_SECRET = "client_secret"

        /** The outcome of each next action: 3, canceled, unless a test's own call sets another. */
        @JvmStatic
        var nextActionOutcome = 3
    }
}

class PaymentIntentResult(val outcome: Int)

fun Stripe.getPaymentIntentResult(requestCode: Int, data: Intent): PaymentIntentResult {
    require(isPaymentResult(requestCode, data)) { "Not a payment result: request code $requestCode" }
    /**
     * Stripe's SDK fetches the payment intent from its API; this answers the companion value.
     */
    return PaymentIntentResult(Stripe.nextActionOutcome)
}
