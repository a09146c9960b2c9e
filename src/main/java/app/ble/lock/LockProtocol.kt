/*
 * Builds and parses the fixed 16-byte frames exchanged with the lock, encrypted with AES in ECB
 * mode without padding under a caller-supplied key. encodeCommand lays out a command id, a
 * parameter byte, a payload length byte and the payload, then encrypts the frame. decodeResponse
 * decrypts a reply with the same key and turns it into a map. It picks the case from the first
 * three plaintext bytes, and the map's "cmd" entry is the hex of the first two. Both functions
 * throw on any id/parameter combination they do not list, so callers must handle exceptions.
 */
package app.ble.lock

import android.util.Log
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Returns one encrypted 16-byte block. The token is written big-endian after the header, and data
 * is read only for command 0x0C, parameter 0x01.
 */
fun encodeCommand(
    key: ByteArray,
    token: Int,
    cmdId: Byte,
    param: Byte,
    data: ByteArray? = null
): ByteArray {
    // Exactly 16 bytes, because AES with NoPadding accepts only whole blocks. Bytes after the
    // payload stay zero.
    val buf = ByteArray(16)
    var idx = 0
    buf[idx++] = cmdId
    buf[idx++] = param

    // Frame layout is [cmdId][param][payload length][payload]. For example, cmdId 0x02, param 0x01
    // and token 0x12345678 give 02 01 04 12 34 56 78 followed by nine zero bytes. Any pair not
    // listed falls to else and throws before any encryption.
    when {
        cmdId.toInt() == 0x01 && param.toInt() == 0x01 -> {
            buf[idx++] = 1
            buf[idx++] = 0
        }
        cmdId.toInt() == 0x02 && param.toInt() == 0x01 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        cmdId.toInt() == 0x02 && param.toInt() == 0x04 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        // Parameters 0x01, 0x03 and 0x05 share the same token-only payload.
        cmdId.toInt() == 0x04 && (param.toInt() == 0x1 || param.toInt() == 0x03 || param.toInt() == 0x05) -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        cmdId.toInt() == 0x05 && param.toInt() == 0x01 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        cmdId.toInt() == 0x06 && param.toInt() == 0x01 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        cmdId.toInt() == 0x07 && param.toInt() == 0x01 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        // This is the only 8-byte payload: current Unix seconds truncated to Int at bytes 3..6,
        // then the token at bytes 7..10.
        cmdId.toInt() == 0x09 && param.toInt() == 0x03 -> {
            buf[idx++] = 8
            val now = System.currentTimeMillis() / 1000
            ByteBuffer.wrap(buf, idx, 4).putInt(now.toInt())
            idx += 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        cmdId.toInt() == 0x09 && param.toInt() == 0x01 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        cmdId.toInt() == 0x0A && param.toInt() == 0x01 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        cmdId.toInt() == 0x0B && param.toInt() == 0x01 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        // Payload is one byte from data followed by the token, so the length byte is 5. A null
        // data throws NullPointerException, and an empty array throws an index exception.
        cmdId.toInt() == 0x0C && param.toInt() == 0x01 -> {
            buf[idx++] = 5
            buf[idx++] = data!![0]
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        cmdId.toInt() == 0x0D && param.toInt() == 0x01 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        cmdId.toInt() == 0x0E && param.toInt() == 0x01 -> {
            buf[idx++] = 4
            ByteBuffer.wrap(buf, idx, 4).putInt(token)
            idx += 4
        }
        else -> throw Exception("error")
    }
    Log.d("DropBluetooth", "payload: " + buf.joinToString("") { Integer.toHexString(it.toInt() and 0xFF).uppercase() })
    // The same key and transformation decrypt replies in _decodeResponse. The key must be 16, 24
    // or 32 bytes long or init throws.
    val cipher = Cipher.getInstance("AES/ECB/NoPadding")
    val secretKey = SecretKeySpec(key, "AES")
    cipher.init(Cipher.ENCRYPT_MODE, secretKey)
    return cipher.doFinal(buf)
}

/**
 * Public entry point. It only delegates to the private implementation.
 */
fun decodeResponse(key: ByteArray, data: ByteArray) = _decodeResponse(key, data)

private fun _decodeResponse(key: ByteArray, data: ByteArray): Map<String, Any?> {
    Log.d("DropBluetooth", "_decodeResponse")
    Log.d("DropBluetooth", "raw: " + data.joinToString("") { Integer.toHexString(it.toInt() and 0xFF).uppercase() })

    val cipher = Cipher.getInstance("AES/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"));

    // data must be a multiple of 16 bytes or doFinal throws. Later reads assume the plaintext
    // reaches at least the last index each case uses.
    var b = cipher.doFinal(data);
    Log.d("DropBluetooth", "decrypted. " + b.joinToString("") { Integer.toHexString(it.toInt() and 0xFF).uppercase() })

    // Byte 2 matches the payload size each case reads. For example, 0x05 0x02 0x08 takes 8 bytes
    // at 3..10, and 0x06 0x02 0x0A takes 10 bytes at 3..12.
    if (b[0].toInt() == 0x01) {
        if (b[1].toInt() == 0x02 && b[2].toInt() == 0x04) {
            // user session
            val token = ByteBuffer.wrap(b, 3, 4).getInt(3)
            return mapOf("cmd" to "0102", "bleToken" to token)
        } else if (b[1].toInt() == 0x03 && b[2].toInt() == 0x01) {
            val invalidToken = (b[3].toInt() == 0x01)
            return mapOf("cmd" to "0103", "invalid_token" to invalidToken)
        }
    } else if (b[0].toInt() == 0x02) {
        if (b[1].toInt() == 0x02 && b[2].toInt() == 0x01) {
            // lock status
            val lockStatus = (if (b[3].toInt() == 0x02) "open" else "closed")
            return mapOf("cmd" to "0202", "lock_status" to lockStatus)
        } else if (b[1].toInt() == 0x03 && b[2].toInt() == 0x01) {
            // Every success flag in this function is true only when byte 3 is 0x00.
            val success = (b[3].toInt() == 0x00)
            return mapOf("cmd" to "0203", "success" to success)
        } else if (b[1].toInt() == 0x05 && b[2].toInt() == 0x01) {
            val success = (b[3].toInt() == 0x00)
            return mapOf("cmd" to "0205", "success" to success)
        }

    } else if (b[0].toInt() == 0x04) {
        if (b[1].toInt() == 0x02 && b[2].toInt() == 0x03) {
            // lock battery voltage
            val batVolt = ByteBuffer.wrap(b, 3, 2).getShort(3) // in mV

            // The voltage is a signed big-endian short in mV. For example, bytes 0E 74 give 3700,
            // which is reported as 3.7.
            val batPct = b[5]
            return mapOf(
                "cmd" to "0402",
                "lock_bat_volt" to batVolt / 1000.0,
                "lock_bat_pcent" to batPct
            )
        } else if (b[1].toInt() == 0x04 && b[2].toInt() == 0x02) {
            // bike battery voltage
            val batVolt = ByteBuffer.wrap(b, 3, 2).getShort(3)
            // Unlike lock_bat_volt, this value is returned as the raw short and is not divided by
            // 1000.
            return mapOf("cmd" to "0404", "bike_bat_volt" to batVolt)
        } else if (b[1].toInt() == 0x06 && b[2].toInt() == 0x01) {
            // lock status
            val lockStatus = if (b[3].toInt() == 0x02) "open" else "closed"
            return mapOf("cmd" to "0406", "lock_status" to lockStatus)
        }

    } else if (b[0].toInt() == 0x05 && b[1].toInt() == 0x02 && b[2].toInt() == 0x08) {
        // GPS_IMEI
        return mapOf("cmd" to "0502", "imei" to b.sliceArray(3..10).toUpperHex())

    } else if (b[0].toInt() == 0x06 && b[1].toInt() == 0x02 && b[2].toInt() == 0x0A) {
        // GPS_SIM
        return mapOf(
            "cmd" to "0602",
            "iccid" to b.sliceArray(3..12).toUpperHex()
        )
    } else if (b[0].toInt() == 0x07 && b[1].toInt() == 0x02 && b[2].toInt() == 0x02) {
        // GPS_INFO
        return mapOf(
            "cmd" to "0702",
            "info" to b.sliceArray(3..4).toUpperHex()
        )
    } else if (b[0].toInt() == 0x09 && b[1].toInt() == 0x02 && b[2].toInt() == 0x04) {
        // query time
        val ts = ByteBuffer.wrap(b, 3, 4).getInt(3);

        // Raw big-endian Int from bytes 3..6, with no conversion applied.
        return mapOf("cmd" to "0902", "lock_time" to ts)
    } else if (b[0].toInt() == 0x09 && b[1].toInt() == 0x04 && b[2].toInt() == 0x01) {
        val success = (b[3].toInt() == 0x00)
        return mapOf("cmd" to "0904", "success" to success)
    } else if (b[0].toInt() == 0x0a && b[1].toInt() == 0x02 && b[2].toInt() == 0x01) {
        val success = (b[3].toInt() == 0x00)
        return mapOf("cmd" to "0A02", "success" to success)
    } else if (b[0].toInt() == 0x0b && b[1].toInt() == 0x02 && b[2].toInt() == 0x01) {
        // Returned as the raw signed Byte.
        val lockMode = b[3]
        // lock mode
        return mapOf("cmd" to "0B02", "op_mode" to lockMode)
    } else if (b[0].toInt() == 0x0c && b[1].toInt() == 0x02 && b[2].toInt() == 0x01) {
        val success = (b[3].toInt() == 0x00)
        return mapOf("cmd" to "0C02", "success" to success)
    } else if (b[0].toInt() == 0x0d && b[1].toInt() == 0x02 && b[2].toInt() == 0x01) {
        val success = (b[3].toInt() == 0x00)
        return mapOf("cmd" to "0D02", "success" to success)
    } else if (b[0].toInt() == 0x0e && b[1].toInt() == 0x02 && b[2].toInt() == 0x04) {
        //version
        return mapOf(
            "cmd" to "0E02", "HW_ver" to b[3], "Net_Protocol_ver" to b[4],
            "FW_ver" to b[5], "BLE_Protocol_ver" to b[6]
        )
    }

    // Reached for an unknown first byte, and also when a known first byte has unlisted second or
    // third bytes.
    throw Exception("Error")
}
