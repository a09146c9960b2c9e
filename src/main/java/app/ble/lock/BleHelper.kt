/*
 * Hex conversion extensions, a lookup from outcome codes 0 to 4 to their names, and one shared
 * mutable result slot.
 */
package app.ble.lock

object BleHelper {

    // Utility functions (hex conversions, etc.).
    fun ByteArray.toHexString(): String = joinToString("") { it.toUByte().toString(16).padStart(2, '0') }

    /**
     * Each pair of characters becomes one byte, in either case; a non-hex pair throws
     * NumberFormatException, and an odd-length string ends with a one-digit byte.
     */
    fun String.hexToBytes(): ByteArray =
        this.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()

    fun outcomeName(value: Int): String = when(value) {
        0 -> "unknown"
        1 -> "success"
        2 -> "failed"
        3 -> "canceled"
        4 -> "timedout"
        else -> throw IllegalArgumentException("Unknown outcome value: $value")
    }

    var addPaymentResult: String? = null

}

/** Upper-case hex, two digits a byte. */
fun ByteArray.toUpperHex(): String = joinToString("") { "%02X".format(it) }
