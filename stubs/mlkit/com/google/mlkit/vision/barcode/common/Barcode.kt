// Stand-in for ML Kit's Barcode (ML Kit runs only as native Android code): one decoded code.
package com.google.mlkit.vision.barcode.common

/**
 * Only the raw value; ML Kit also gives format and bounds.
 */
class Barcode(val rawValue: String)
