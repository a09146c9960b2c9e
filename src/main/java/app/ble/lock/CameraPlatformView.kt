/*
 * Shows a back-camera preview inside a Flutter view and takes photos on request over a per-view
 * method channel. The constructor asks for camera permission if denied, starts an asynchronous
 * provider lookup that later binds preview and capture use cases to the activity lifecycle, and
 * installs the channel handler. Until that binding step has run, imageCapture is null and shutter
 * calls fail with UNAVAILABLE. A capture writes to the requested path and answers the Dart caller
 * from PhotoCaptureCallback, and dispose undoes the observer and the two bindings.
 */
package app.ble.lock

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.util.Size
import android.view.View
import androidx.annotation.NonNull
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.butterfly.MainActivity
import com.google.common.util.concurrent.ListenableFuture
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File

class CameraPlatformView (private val context: Context, viewId: Int, args: Map<String, Any>?, private val methodChannel: MethodChannel, private val activity: MainActivity) : PlatformView {
    private val previewView: PreviewView
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null

    companion object {
        /**
         * Answers one shutter call. On success it runs ImageProcessor.process on the saved file
         * and, when resize is true, may swap file for the output of ImageProcessor.resize(path),
         * then returns true. An exception there, or a capture failure, returns an error to Dart
         * instead.
         */
        class PhotoCaptureCallback(
            private val resize: Boolean?,
            private var file: File,
            private val path: String,
            private val result: MethodChannel.Result
        ) : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                Log.d("image taken", "image taken")
                Log.d("image taken", "SHOULD RESIZE: " + resize.toString())

                try {
                    ImageProcessor.process(file)
                    // Only images larger than 250 KB are resized
                    if (resize == true && file.length().toInt() / 1000 > 250) {
                        // The size test uses integer division by 1000, so a 250,999-byte file
                        // gives 250 and is not resized; a null resize counts as false.
                        file = ImageProcessor.resize(path)
                    }
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("ImageProcessingError", "Error processing image", e)
                    result.error("IMAGE_PROCESSING_ERROR", "Error processing image: ${e.localizedMessage}", null)
                }
            }

            override fun onError(exception: ImageCaptureException) {
                Log.d("image error", "failed to capture image")
                Log.e("image error", "Photo capture failed: ${exception.message}", exception)
                result.error("PHOTO_CAPTURE_ERROR", "Photo capture failed: ${exception.localizedMessage}", null)
            }
        }
    }

    /**
     * The permission request is not awaited: initCamera runs at once whether or not it is granted,
     * and request code 1 goes back to the activity.
     */
    init {
        previewView = PreviewView(context)

        Log.d("camStrm", "ANDROID CAMERA INIT")

        // Check if camera permission is granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            // If not granted, request it
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                1
            )
        }

        initCamera(context)

        Log.d("methodChannel", methodChannel.toString())
        // Each view gets its own channel from the factory, so this handler receives calls for this
        // view only.
        methodChannel.setMethodCallHandler {
                call: MethodCall, result: MethodChannel.Result -> dispatchMethodCall(call, result)
        }

    }

    private fun takePicture(@NonNull call: MethodCall, result: MethodChannel.Result) {
        // imageCapture is assigned only in bindCamera, which runs after the provider future
        // completes, so early calls get this error.
        if (imageCapture == null) {
            result.error("UNAVAILABLE", "Camera not loaded yet", "")
            return
        }

        Log.d("methodChannel", "Android SHUTTER")

        // A missing save_path throws NullPointerException from the !! rather than returning a
        // channel error.
        val path = call.argument<String>("save_path")!!
        val resize = call.argument<Boolean>("resize_image")
        var file = File(path)

        val fileOutputOptions = ImageCapture.OutputFileOptions.Builder(file).build()

        Log.d("methodChannel", "Android TAKE PICTURE ${imageCapture}")

        // The callback runs on the main executor and sends the only reply this call gets.
        imageCapture?.takePicture(
            fileOutputOptions,
            ContextCompat.getMainExecutor(context),
            PhotoCaptureCallback(resize, file, path, result)
        )
    }

    private fun initCamera(context: Context) {
        // bindCamera runs on the main thread once the provider future has completed, so its get()
        // does not block.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
        cameraProviderFuture.addListener(
            { bindCamera(cameraProviderFuture) },
            ContextCompat.getMainExecutor(context)
        )
    }
    private fun bindCamera(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        val cameraProvider = cameraProviderFuture.get().also { this.cameraProvider = it }

        val preview = Preview.Builder()
            .build()
            .also {
                it.setSurfaceProvider(previewView.surfaceProvider)
                this.preview = it
            }

        imageCapture = ImageCapture.Builder()
            .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetResolution(Size(480, 852))
            .build()

        // The observer is tied to the activity lifecycle, so it lives until the activity is
        // destroyed or this view is disposed.
        previewView.previewStreamState.observe(
            activity,
            ::onStreamStateChanged
        )

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        try {
            // unbindAll clears every use case on the process-wide provider, including any bound by
            // another view, before this view's preview and capture are bound. A binding failure is
            // only logged and leaves camera null.
            cameraProvider.unbindAll()
            camera = cameraProvider.bindToLifecycle(
                activity,
                cameraSelector,
                preview,
                imageCapture
            )
        } catch (e: Exception) {
            Log.e("use case binding error", "Use case binding failed", e)
        }
    }

    private fun onStreamStateChanged(streamState: PreviewView.StreamState) {
        // Each move into STREAMING tells Dart through setCameraStreaming with an empty-string
        // argument; IDLE is only logged.
        if (streamState == PreviewView.StreamState.STREAMING) {
            Log.d("camStrm", "CAMERA IS STREAMING")

            methodChannel.invokeMethod("setCameraStreaming", "")
        } else if (streamState == PreviewView.StreamState.IDLE) {
            Log.d("camIdl", "CAMERA IS IDLE")
        }
    }

    private fun dispatchMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only "@method/shutter" is handled; any other method gets notImplemented.
        when (call.method) {
            "@method/shutter" -> takePicture(call, result)
            else -> {
                Log.d("shutterError", "Is this running for some reason?")

                result.notImplemented()
            }
        }
    }

    override fun getView(): View {
        return previewView
    }

    /** Stops the stream observer and unbinds this view's use cases; the activity may live on. */
    override fun dispose() {
        // removeObservers drops all observers of the stream state registered with the activity as
        // owner, not only this view's.
        previewView.previewStreamState.removeObservers(activity)
        cameraProvider?.unbind(*listOfNotNull(preview, imageCapture).toTypedArray())
    }
}
