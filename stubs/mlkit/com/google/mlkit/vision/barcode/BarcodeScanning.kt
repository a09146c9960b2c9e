// Stand-in for ML Kit's barcode scanning (its detector runs only as native Android code): the
// scanner hands the frame's luminance plane to ZXing and answers through a play-services Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

class BarcodeScannerOptions private constructor(val barcodeFormats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int) = apply { formats = format }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(val options: BarcodeScannerOptions) {
    /**
     * Unlike ML Kit, which finds every barcode in the frame and honours the set formats and
     * rotation, this stub ignores options and rotationDegrees and returns one barcode at most.
     */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        val frame = image.mediaImage
        // Plane 0 of a YUV_420_888 frame is its luminance, one byte a pixel, rowStride bytes a row.
        val plane = frame.planes[0]
        val buffer = plane.buffer.duplicate()
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val source = PlanarYUVLuminanceSource(
            bytes, plane.rowStride, bytes.size / plane.rowStride, 0, 0, frame.width, frame.height, false
        )
        val barcodes = try {
            listOf(Barcode(MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text))
        } catch (e: ReaderException) {
            emptyList()
        }
        Tasks.forResult(barcodes)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
