/*
 * Builds a camera preview platform view for Dart, binding CameraX's preview and image analysis to
 * MainActivity's lifecycle once the camera provider is ready. Each view gets its own method
 * channel named with its view id, and every code the analyzer finds is sent there as
 * onBarcodeScanned. Binding happens later on the main thread, so the view is returned before the
 * camera is bound, and dispose can unbind only after binding has replaced unbind.
 */
package app.ble.lock

import android.content.Context
import android.util.Log
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.example.butterfly.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import java.util.concurrent.Executors

/**
 * Builds the scanner's camera preview for every platform view Dart creates. Each code that
 * BarcodeAnalyzer finds goes to Dart on the view's own channel as onBarcodeScanned.
 */
class CameraPreviewFactory(private val flutterEngine: FlutterEngine, private val activity: MainActivity) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // The channel name ends with viewId, so view 7 uses .../ScannerCameraNativeAndroid/7 and
        // views do not share messages.
        val methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.dropmobility.development/ScannerCameraNativeAndroid/$viewId"
        )
        val previewView = PreviewView(context)
        // Set once the use cases are built; dispose calls it to unbind them.
        var unbind = {}
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // Analysis runs off the main thread on a single-thread executor.
            imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor(), BarcodeAnalyzer { code ->
                methodChannel.invokeMethod("onBarcodeScanned", code)
            })
            unbind = { cameraProvider.unbind(preview, imageAnalysis) }
            try {
                // unbindAll first removes use cases that any earlier view bound, so only this
                // view's camera stays live.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
            } catch (e: Exception) {
                Log.e("use case binding error", "Use case binding failed", e)
            }
        }, ContextCompat.getMainExecutor(context))

        return object : PlatformView {
            override fun getView(): View = previewView

            override fun dispose() = unbind()
        }
    }
}
