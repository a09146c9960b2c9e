/*
 * Creates one CameraPlatformView per Flutter view id, each with its own method channel whose name
 * ends in that id, so calls from Dart reach only that view's camera.
 */
package app.ble.lock

import android.content.Context
import android.util.Log
import com.example.butterfly.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CameraViewFactory(private val flutterEngine: FlutterEngine, private val activity: MainActivity) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // A non-null argument that is not a Map throws ClassCastException; its key and value types
        // are not checked.
        val creationParams = args as Map<String, Any>?


        Log.d("viewId", viewId.toString())
        val methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.dropmobility.development/EndTripNativeCameraAndroid/$viewId"
        )

        return CameraPlatformView(
            context,
            viewId,
            creationParams,
            methodChannel,
            activity
        )
    }
}
