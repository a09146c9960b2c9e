/*
 * Feeds camera frames to an ML Kit barcode scanner and passes each decoded raw value to the stored
 * callbacks. CameraX calls analyze for each frame. The scan runs asynchronously, and the frame is
 * closed only when it succeeds or fails.
 */
package app.ble.lock

import android.annotation.SuppressLint
import java.util.ArrayList
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

class BarcodeAnalyzer(listener: ((String) -> Unit)?) : ImageAnalysis.Analyzer {
    // 0 selects all barcode formats
    private val options = BarcodeScannerOptions.Builder().setBarcodeFormats(0).build()
    private val client = BarcodeScanning.getClient(options)
    /**
     * Holds at most the one constructor callback. A null listener leaves the list empty, so scans
     * still run but notify nobody.
     */
    private val listeners = ArrayList<(String) -> Unit>().apply { listener?.let { add(it) } }

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            client.process(image)
                .addOnSuccessListener { barcodes ->
                    for (barcode in barcodes) for (listener in listeners) listener(barcode.rawValue)
                    // Closing only after the scan finishes keeps the image open while the scanner
                    // reads it.
                    imageProxy.close()
                }
                .addOnFailureListener {
                    imageProxy.close()
                }
        }
    }
}
