/*
 * Answers requestReview on the review channel by asking Play Core for a review flow and launching
 * it over the activity.
 */
package app.ble.lock

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** Runs Play's in-app review flow for Dart: true when the flow ran, false when it could not start. */
class ReviewRequestHandler(flutterEngine: FlutterEngine, private val activity: Activity) {
    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dropmobility/review").setMethodCallHandler { call, result ->
            when (call.method) {
                "@method/requestReview" -> {
                    val manager = ReviewManagerFactory.create(activity)
                    manager.requestReviewFlow().addOnCompleteListener { request ->
                        if (request.isSuccessful) {
                            // true is sent once the launch completes, whatever its outcome, since
                            // Play does not report whether a review was shown.
                            manager.launchReviewFlow(activity, request.result).addOnCompleteListener { result.success(true) }
                        } else {
                            // When the flow cannot be obtained, the answer is false rather than an
                            // error.
                            result.success(false)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
