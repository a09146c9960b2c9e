/*
 * Robolectric tests of the channels MainActivity answers besides the lock one: BLE permissions,
 * crash logs, the flashlight, Stripe payments, location and the review request. Dart sends each
 * call and records whether and how it was answered. Stripe.nextActionOutcome and
 * PaymentSheet.nextResult are static fields that set the payment outcomes, and unpaid sets them
 * back after every test so no test inherits another's outcome.
 */
package com.example.butterfly

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.stripe.android.Stripe
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The jobs of MainActivity's own channels and handlers, with Dart's part played by the example's Dart. */
@RunWith(RobolectricTestRunner::class)
class MainActivityChannelsTest {
    private val dart = Dart()

    @After
    fun unpaid() {
        Stripe.nextActionOutcome = 3
        PaymentSheet.nextResult = PaymentSheetResult.Canceled
    }

    @Test
    fun blePermissionsAreRequestedAndTheStateReported() {
        val ble = "com.dropmobility/ble_permissions"
        assertEquals(false, dart.call(ble, "@method/isBLEGranted").value)
        // The request answers true at once; the permissions themselves arrive only when
        // answerPermissions plays the user's reply.
        assertEquals(true, dart.call(ble, "@method/requestBLEPermissions").value)
        val request = shadowOf(dart.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), request.requestedPermissions.toList())
        dart.answerPermissions(grant = true)
        assertEquals(true, dart.call(ble, "@method/isBLEGranted").value)
        // Even with both permissions granted, Bluetooth reads off until Dart turns it on.
        assertEquals(false, dart.call(ble, "@method/isBLEOn").value)
        dart.bluetoothOn()
        assertEquals(true, dart.call(ble, "@method/isBLEOn").value)
    }

    @Test
    fun aCrashInAChannelIsSavedAndGetCrashLogsReturnsItOnce() {
        val crashLogs = "com.dropmobility/DropMobilityNativeCrashLogger"
        // A report whose name can't be read as a time is left in place and never returned, as the
        // last assertion checks.
        val unparsed = File(dart.activity.getDir("Crash_Reports", 0), "not_a_time.STACKTRACE").apply { writeText("kept") }
        dart.call("com.dropmobility/bluetooth_method_channel", "lianluInit")
        // No address: the cast throws inside the channel's coroutine.
        assertFalse(dart.call("com.dropmobility/bluetooth_method_channel", "lianluConnect").answered)
        val logs = dart.call(crashLogs, "@method/getCrashLogs").value as Map<*, *>
        val (time, report) = logs.entries.single()
        // Reports are keyed by their time in milliseconds, within a minute of now; the second read
        // finds none, so reading removes what it returns.
        assertTrue(abs(time as Long - System.currentTimeMillis()) < 60_000)
        assertTrue((report as String).startsWith("java.lang.NullPointerException"))
        assertEquals(emptyMap<Long, String>(), dart.call(crashLogs, "@method/getCrashLogs").value)
        assertTrue(unparsed.exists())
    }

    @Test
    fun flashlightCallsReachCameraXWithoutACameraAndAreAnswered() {
        val flashlight = "com.dropmobility/android_flashlight"
        val failedBindings = ShadowLog.getLogsForTag("use case binding error").size
        assertTrue(dart.call(flashlight, "@method/toggle_flashlight").answered)
        assertTrue(dart.call(flashlight, "@method/turn_flashlight_off").answered)
        // The two calls together add one binding-failure log entry.
        assertEquals(failedBindings + 1, ShadowLog.getLogsForTag("use case binding error").size)
    }

    @Test
    fun nextActionAnswersCanceledUnlessPaid() {
        // Another activity's result, before any next action, is no payment result.
        dart.activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT), 7)
        // Idling delivers that unrelated result to the activity before any Stripe call is made.
        dart.idle()
        val pay = mapOf("payment_intent_client_secret" to "pi_1_secret_2", "connected_account_id" to "acct_1")
        assertEquals("initialized_stripe_sdk_payment_config", dart.call(STRIPE, "@method/init_payment_config", mapOf("stripePKey" to "pk_test_1")).value)
        assertEquals("canceled", dart.call(STRIPE, "@method/stripe_sdk_handle_next_action", pay).value)
        // Outcome 1 counts as paid, so the same call now answers success.
        Stripe.nextActionOutcome = 1
        assertEquals("success", dart.call(STRIPE, "@method/stripe_sdk_handle_next_action", pay).value)
    }

    @Test
    fun addPaymentMethodAnswersTheSheetsResultOnce() {
        assertEquals("canceled", dart.call(STRIPE, "@method/open_add_payment_method", mapOf("secret" to "seti_1_secret_2")).value)
        PaymentSheet.nextResult = PaymentSheetResult.Completed
        val reply = dart.call(STRIPE, "@method/open_add_payment_method", mapOf("secret" to "seti_1_secret_2"))
        assertEquals("completed", reply.value)
        // A second onResume after the sheet's answer must not answer the call again.
        dart.controller.pause().resume()
        assertEquals(1, reply.answers)
    }

    @Test
    fun locationWithThePermissionIsTheLastFixOrUnavailable() {
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With permission but no fix yet, the call fails with UNAVAILABLE instead of waiting.
        assertEquals("UNAVAILABLE", dart.call(GEOLOCATION, LOCATION).errorCode)
        dart.setLocation(52.5, 4.25)
        assertEquals(mapOf("latitude" to 52.5, "longitude" to 4.25), dart.call(GEOLOCATION, LOCATION).value)
    }

    @Test
    fun locationWithoutThePermissionWaitsForTheUsersAnswer() {
        dart.setLocation(52.5, 4.25)
        val refused = dart.call(GEOLOCATION, LOCATION)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.toList())
        // The BLE request's code reaches the handler too, and leaves the pending call alone.
        dart.activity.onRequestPermissionsResult(9999, arrayOf(Manifest.permission.BLUETOOTH_SCAN), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(refused.answered)
        // Denial answers the pending call with PERMISSION_DENIED; a later call asks again, and a
        // grant then answers it with the fix set earlier.
        dart.answerPermissions(grant = false)
        assertEquals("PERMISSION_DENIED", refused.errorCode)
        val granted = dart.call(GEOLOCATION, LOCATION)
        dart.answerPermissions(grant = true)
        assertEquals(mapOf("latitude" to 52.5, "longitude" to 4.25), granted.value)
    }

    @Test
    fun reviewRequestAnswersFalseWithoutPlayStore() {
        assertEquals(false, dart.call("com.dropmobility/review", "@method/requestReview").value)
    }

    companion object {
        const val STRIPE = "com.dropmobility/stripe_native"
        const val GEOLOCATION = "com.dropmobility/geolocation"
        const val LOCATION = "@method/getCurrentLocation"
    }
}
