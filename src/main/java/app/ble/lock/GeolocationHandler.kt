/*
 * Answers Dart's getCurrentLocation on the geolocation channel. When fine location is already
 * granted it replies at once. Otherwise it parks the Result and requests the permission, and the
 * activity must forward onRequestPermissionsResult here so the parked call gets its answer.
 */
package app.ble.lock

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Answers Dart's location requests from the last known fix. Without the fine location permission it
 * asks for it, and the pending call is answered when the result for its request code comes back.
 */
class GeolocationHandler(flutterEngine: FlutterEngine, private val activity: Activity) {
    /**
     * Set while a permission request is out and cleared before it is answered, so a repeated
     * result for the same code does nothing.
     */
    private var pendingResult: MethodChannel.Result? = null

    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dropmobility/geolocation").setMethodCallHandler { call, result ->
            when (call.method) {
                "@method/getCurrentLocation" -> {
                    if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        answerLocation(result)
                    } else {
                        pendingResult = result
                        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes belong elsewhere and are ignored.
        if (requestCode != REQUEST_CODE) return
        val result = pendingResult ?: return
        pendingResult = null
        // Only the first result is read, since a single permission is asked for. An empty array,
        // as when the dialog is cancelled, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            answerLocation(result)
        } else {
            result.error("PERMISSION_DENIED", "Location permission denied", null)
        }
    }

    @Suppress("MissingPermission")
    private fun answerLocation(result: MethodChannel.Result) {
        val locationManager = activity.getSystemService(LocationManager::class.java)!!
        // GPS is tried first, then network. When neither has a cached fix, the answer is
        // UNAVAILABLE; no new fix is requested.
        val fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (fix == null) {
            result.error("UNAVAILABLE", "No location fix", null)
        } else {
            result.success(mapOf("latitude" to fix.latitude, "longitude" to fix.longitude))
        }
    }

    companion object {
        const val REQUEST_CODE = 1001
    }
}
