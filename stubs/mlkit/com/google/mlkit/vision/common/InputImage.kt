// Stand-in for ML Kit's InputImage (ML Kit's detectors run only as native Android code): it keeps
// the camera frame and its rotation for the barcode scanner stand-in.
package com.google.mlkit.vision.common

import android.media.Image

/**
 * Any rotation is accepted, whereas ML Kit's fromMediaImage rejects values other than 0, 90, 180
 * and 270.
 */
class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
