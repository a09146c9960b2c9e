/*
 * Robolectric tests of the camera code with no camera attached. Views are created through Dart and
 * the shutter is called over the view's channel. PhotoCaptureCallback is driven directly on JPEGs
 * drawn here. BarcodeAnalyzer gets QR frames wrapped in java.lang.reflect proxies.
 */
package app.ble.lock

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.exifinterface.media.ExifInterface
import com.example.butterfly.Dart
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @Test
    fun endTripShutterWithoutACameraAnswersAnError() {
        val dart = Dart()
        val view = dart.createView("EndTripNativeCameraAndroid", 1)
        assertTrue(view.getView() is PreviewView)
        val path = File.createTempFile("shot", ".jpg").path
        // The channel name ends with the id given to createView; without a camera the shutter
        // answers an error instead of staying silent.
        val reply = dart.call("com.dropmobility.development/EndTripNativeCameraAndroid/1", "@method/shutter", mapOf("save_path" to path))
        assertEquals("PHOTO_CAPTURE_ERROR", reply.errorCode)
        // Disposed while the activity lives on: the preview's stream is no longer watched.
        val stream = (view.getView() as PreviewView).previewStreamState
        assertTrue(stream.hasObservers())
        view.dispose()
        assertFalse(stream.hasObservers())
    }

    @Test
    fun scannerViewIsAPreviewWhoseAnalysisIsBoundToTheBackCamera() {
        val dart = Dart()
        // Counting against the earlier number ties the new entry to this view; with no camera the
        // back-camera binding fails, logging once.
        val failedBindings = ShadowLog.getLogsForTag("use case binding error").size
        assertTrue(dart.createView("ScannerCameraNativeAndroid", 2).getView() is PreviewView)
        assertEquals(failedBindings + 1, ShadowLog.getLogsForTag("use case binding error").size)
    }

    /**
     * NATIVE graphics makes Robolectric really encode and decode JPEG pixels, which the size and
     * colour checks depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savedPhotosAreTurnedUprightAndOnlyThoseAbove250KbResized() {
        // Left half red, right half blue; EXIF says the picture is to be turned 90 degrees clockwise.
        val turned = jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90) { x, _ -> if (x < 20) Color.RED else Color.BLUE }
        assertEquals(true, save(turned).value)
        val upright = BitmapFactory.decodeFile(turned.path)
        // A 90-degree clockwise turn maps 40x20 to 20x40 and column x to row x, so the red half (x
        // < 20) ends on top, where (10, 5) is read, and blue below, at (10, 35).
        assertEquals(20 to 40, upright.width to upright.height)
        assertTrue(Color.red(upright.getPixel(10, 5)) > 200 && Color.blue(upright.getPixel(10, 35)) > 200)

        // 2000 pixels wide but flat grey, so the file stays small and keeps its size: resizing
        // follows the file's bytes, not its width.
        val wideButSmall = jpeg(2000, 100) { _, _ -> Color.GRAY }
        assertTrue(wideButSmall.length() < 250_000)
        save(wideButSmall)
        assertEquals(2000 to 100, size(wideButSmall))

        // Seeded noise compresses badly and gives the same size on every run; or-ing Color.BLACK
        // sets alpha to 255 so every pixel is opaque.
        val random = Random(7)
        val large = jpeg(1600, 1200) { _, _ -> random.nextInt() or Color.BLACK }
        assertTrue(large.length() > 251_000)
        assertEquals(true, save(large).value)
        assertEquals(1280 to 960, size(large))

        val notAnImage = File.createTempFile("text", ".jpg").apply { writeText("no picture here") }
        assertEquals("IMAGE_PROCESSING_ERROR", save(notAnImage).errorCode)
    }

    @Test
    fun barcodeAnalyzerHandsTheCodeInAFrameToItsListener() {
        val found = mutableListOf<String>()
        val analyzer = BarcodeAnalyzer { found += it }
        analyzer.analyze(frame("LOCK-0866123456789012"))
        // Idling the main looper runs what the analyzer posted there before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("LOCK-0866123456789012"), found)
        analyzer.analyze(frame(null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, found.size)
    }

    /**
     * Calls onImageSaved directly, with no CameraX capture behind it, and returns the reply so a
     * test can read its value or error code.
     */
    private fun save(file: File) = Dart.Reply("shutter").also {
        CameraPlatformView.Companion.PhotoCaptureCallback(true, file, file.path, it).onImageSaved(ImageCapture.OutputFileResults(null))
    }

    private fun jpeg(width: Int, height: Int, orientation: Int? = null, color: (Int, Int) -> Int): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(IntArray(width * height) { color(it % width, it / width) }, 0, width, 0, 0, width, height)
        val file = File.createTempFile("photo", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        if (orientation != null) ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file
    }

    private fun size(file: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(file.path, it) }.let { it.outWidth to it.outHeight }

    /** A camera frame whose luminance plane holds a QR code of the text, or nothing but white. */
    private fun frame(text: String?): ImageProxy {
        val side = 240
        // -1 is the byte 0xFF, white; the QR's dark modules become 0, black, with code[x, y] taken
        // at x = i % side, y = i / side.
        val luminance = ByteArray(side * side) { -1 }
        if (text != null) {
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
            for (i in luminance.indices) if (code[i % side, i / side]) luminance[i] = 0
        }
        val plane = object : Image.Plane() {
            override fun getRowStride() = side
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = side
            override fun getHeight() = side
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            // Only the luminance plane is given; a pixel stride of 1 and a row stride of 240 make
            // it one packed 240x240 plane.
            override fun getPlanes() = arrayOf<Plane>(plane)
            override fun close() {}
        }
        // Calls are told apart by method name alone; any other method answers null, which for a
        // primitive return type makes the proxy throw NullPointerException.
        val info = proxy<ImageInfo> { name -> if (name == "getRotationDegrees") 0 else null }
        return proxy { name -> mapOf("getImage" to image, "getImageInfo" to info)[name] }
    }

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T
}
