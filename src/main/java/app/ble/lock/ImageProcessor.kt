/*
 * Rewrites photo files in place. process applies the EXIF orientation to the pixels, and resize
 * caps the longer side; both decode to a Bitmap and compress it back to JPEG over the same file.
 * An unreadable file throws IOException from decode before anything is written.
 */
package app.ble.lock

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/** Photos taken by the end-trip camera: turned upright, then scaled down for upload. */
object ImageProcessor {
    private const val MAX_SIDE = 1280
    private const val RESIZE_QUALITY = 80

    /** Rewrites the JPEG upright, as its EXIF orientation says. */
    fun process(file: File) {
        val bitmap = decode(file.path)
        val matrix = Matrix()
        // A missing tag reads as normal. Normal and undefined both fall to else, which leaves the
        // file untouched.
        when (ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // postScale applies after postRotate, so the mirror acts on the already rotated image.
            ExifInterface.ORIENTATION_TRANSPOSE -> matrix.apply { postRotate(90f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> matrix.apply { postRotate(270f); postScale(-1f, 1f) }
            else -> return
        }
        // Quality 100 here, so only resize loses detail, at 80. The new JPEG carries no EXIF
        // orientation, so the rotation is not applied a second time.
        write(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true), file, 100)
    }

    /** Scales the JPEG down so that its longer side is at most 1280 px, into the same path. */
    fun resize(path: String): File {
        val bitmap = decode(path)
        // A 4000 × 3000 photo gives 1280/4000 = 0.32, so 1280 × 960. A 1000 px photo gives 1.28
        // and is kept as it is.
        val scale = MAX_SIDE.toFloat() / max(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true)
        } else {
            bitmap
        }
        // Written back even when not scaled, so every call recompresses at quality 80.
        return File(path).also { write(scaled, it, RESIZE_QUALITY) }
    }

    private fun decode(path: String): Bitmap =
        BitmapFactory.decodeFile(path) ?: throw IOException("$path is not an image")

    private fun write(bitmap: Bitmap, file: File, quality: Int) {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }
}
