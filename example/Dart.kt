/*
 * Drives MainActivity under Robolectric the way the Flutter side would. Calls go into the engine's
 * dart executor, their answers land in Reply objects, and messages from Android to Dart are
 * printed through out. Everything runs on the main looper, which the driver advances by hand: call
 * and run step it in 100 ms slices. After each slice, idle drains due work and then plays the
 * system's part for any activity MainActivity started. Permission requests are parked in
 * permissionRequest until answerPermissions settles them, so a call that waits on a permission
 * stays unanswered until then.
 */
package com.example.butterfly

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * Plays Dart's part for MainActivity under Robolectric: it sends calls to the method channels,
 * creates platform views and sees what Android sends to Dart. It also does Android's part for the
 * activities MainActivity starts and for the user's permission answers.
 */
class Dart(private val out: (String) -> Unit = {}) {
    // Built in init by setup(), which takes MainActivity from create through resume before any
    // call is sent.
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        // Android's runtime always has a default handler; CrashReportHandler hands crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> out("crash: $e") }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Every message Android sends toward Dart reaches this function, which prints the channel,
        // method and arguments instead of delivering them.
        activity.flutterEngine!!.dartExecutor.dart = { channel, call -> out("dart <- $channel ${call.method} ${call.arguments}") }
        // CameraX starts on threads of its own; the camera jobs begin once it has.
        val cameraX = ProcessCameraProvider.getInstance(activity)
        // Polls at most 1000 times at 10 ms, about 10 s of real time, and drains the main looper
        // each turn so CameraX's completion can post back. If the provider never becomes ready,
        // the loop simply ends.
        for (i in 0 until 1000) if (!cameraX.isDone) Thread.sleep(10).also { idle() }
        idle()
    }

    /** What a call was answered: success, error or not implemented; answers stays 0 without a reply. */
    class Reply(private val method: String, private val out: (String) -> Unit = {}) : MethodChannel.Result {
        // A count rather than a flag, so a second answer to the same call shows as answers 2.
        var answers = 0
        var value: Any? = null
        var errorCode: String? = null
        val answered get() = answers > 0

        override fun success(result: Any?) {
            answers++
            value = result
            out("$method -> $result")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answers++
            this.errorCode = errorCode
            out("$method error $errorCode $errorMessage")
        }

        override fun notImplemented() {
            answers++
            out("$method not implemented")
        }
    }

    /** Sends one call and runs the main looper until it is answered, for at most 30 s of looper time. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply(method, out)
        activity.flutterEngine!!.dartExecutor.dispatch(channel, MethodCall(method, arguments), reply)
        // 30_000 ms of looper time is at most 300 slices of 100 ms in run.
        run(30_000) { reply.answered }
        if (!reply.answered) out("$method: no reply")
        return reply
    }

    fun createView(viewType: String, viewId: Int, arguments: Any? = null): PlatformView =
        activity.flutterEngine!!.platformViewsController.registry.createView(activity, viewType, viewId, arguments)
            .also { out("view $viewType $viewId -> ${it.getView()?.javaClass?.simpleName}"); idle() }

    /** Runs the main looper for at most the given looper time, or until done. */
    fun run(millis: Long, done: () -> Boolean = { false }) {
        var left = millis
        while (!done() && left > 0) {
            idle()
            // Checked again after idle because idle alone may answer the call, which saves a
            // needless 100 ms advance.
            if (done()) return
            // Moves the looper clock 100 ms, which runs delayed posts such as GATT timeouts. A
            // budget of 250 ms still runs three slices, since left goes 250, 150, 50.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            left -= 100
        }
    }

    /** Runs what is due on the main looper, then Android's part for each activity MainActivity started. */
    fun idle() {
        // Runs only what is due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(activity)
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: return
            // Discards the matching entry from the plain started-activity queue so the two queues
            // stay in step.
            shadow.nextStartedActivity
            when {
                // The permission dialog waits for answerPermissions, as it waits for the user.
                started.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> permissionRequest = started
                started.intent.component?.className == DrewActivity::class.java.name -> runDrewActivity(started.intent)
                // Any other start made for a result gets RESULT_OK with its own intent echoed
                // back. Plain startActivity calls carry request code -1 and get no answer.
                started.requestCode >= 0 -> shadow.receiveResult(started.intent, Activity.RESULT_OK, started.intent)
            }
        }
    }

    private var permissionRequest: ShadowActivity.IntentForResult? = null

    private fun runDrewActivity(intent: Intent) {
        // MainActivity is paused while DrewActivity is in front and resumed once it finishes, as
        // Android would do.
        controller.pause()
        val drew = Robolectric.buildActivity(DrewActivity::class.java, intent).setup()
        // Advances the looper 100 ms at a time until DrewActivity calls finish.
        while (!drew.get().isFinishing) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        drew.pause().stop().destroy()
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun bluetoothOn() = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

    fun setLocation(latitude: Double, longitude: Double) {
        // Only latitude and longitude are set. GeolocationHandler reads the GPS provider before
        // the network one, so this fix is the one it answers with.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude }
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** Answers the open permission request as the user would. */
    fun answerPermissions(grant: Boolean) {
        val request = permissionRequest ?: return out("permissions: no request is open")
        // Cleared first so that a second answer finds no open request.
        permissionRequest = null
        val permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val application = shadowOf(activity.application)
        if (grant) application.grantPermissions(*permissions) else application.denyPermissions(*permissions)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // There is one result per requested name, all with the same answer: two names granted give
        // [0, 0].
        val results = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { answer })
        out("permissions ${permissions.joinToString()} (request ${request.requestCode}) ${if (grant) "granted" else "denied"}")
        // RESULT_OK is the activity result, while the grant or denial travels in the extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, results)
        // One second of looper time lets the handler answer the call that was waiting on the
        // permission.
        run(1_000)
    }
}
