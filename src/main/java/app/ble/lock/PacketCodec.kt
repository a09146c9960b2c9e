/*
 * Encodes lock commands into masked, CRC-checked frames and decodes lock replies into maps keyed
 * by field name. Outgoing bytes after the 0xFE marker and the key byte are XORed with 0x81, and
 * incoming bytes are unmasked with a key taken from byte 1 less 50. Both directions use crc16 with
 * the same parameters over every byte before the CRC, so a change to either path must match the
 * other. Each reply is a map holding "Error", "partial", or "cmd" with its decoded fields.
 */
package app.ble.lock

import android.util.Log
import app.ble.lock.BleHelper.toHexString
import java.nio.ByteBuffer

/**
 * PacketCodec for Dlkho3 Lock.
 */
object PacketCodec {

    private const val TAG = "LockBluetooth"

    // Generic bitwise CRC-16; called with poly 0x8005, init 0xFFFF, reflected input and output.
    private fun crc16(
        poly: Int,
        init: Int,
        bytes: ByteArray,
        offset: Int,
        length: Int,
        reflectIn: Boolean,
        reflectOut: Boolean,
        xorOut: Int
    ): Int {
        var crc = init
        var index = offset
        // The loop ends at offset + length or at the array end, whichever comes first, so a length
        // that runs past the end is cut short without throwing.
        while (index < offset + length && index < bytes.size) {
            val b = bytes[index].toInt()
            for (bit in 0 until 8) {
                val dataBit = (b shr (7 - if (reflectIn) 7 - bit else bit)) and 1
                val topBit = (crc shr 15) and 1
                // topBit is read before the shift; the XOR with poly happens when the incoming bit
                // differs from it.
                crc = crc shl 1
                if ((dataBit xor topBit) != 0) {
                    crc = crc xor poly
                }
            }
            index++
        }
        return if (reflectOut) (Integer.reverse(crc) ushr 16) xor xorOut else (crc xor xorOut) and 0xffff
    }

    fun parseResponse(bytes: ByteArray): Map<String, Any> = decodeResponse(bytes)
    fun encodePacket(password: Byte, command: Byte, data: ByteArray?): ByteArray =
        buildPacket(password, command, data)

    private fun decodeResponse(bytes: ByteArray): Map<String, Any> {
        Log.d(TAG, "_decodeResponse")
        Log.d(TAG, "raw: ${bytes.toHexString()}")

        // Seven bytes is the shortest frame: marker, key, password, command, length and two CRC
        // bytes, with no data.
        if (bytes.size < 7) return mapOf("Error" to "packet format error")
        if (bytes[0] != 0xFE.toByte()) return mapOf("Error" to "packet format error")

        val keyByte = (bytes[1] - 50) and 255

        val cmd = ((bytes[3].toInt() xor keyByte).toByte())
        val dataLen = (bytes[4].toInt() xor keyByte).toByte()
        Log.d(TAG, "cmd: ${cmd.toString(16)}, dataLen: ${dataLen.toString(16)}")
        if ((dataLen + 7) > bytes.size) {
            Log.d(TAG, "Got partial packet.")
            return mapOf("partial" to true)
        }

        // decrypt data
        val data = ByteArray(60)
        if (dataLen < 0 || dataLen >= data.size) return mapOf("Error" to "packet format error")
        for (i in 0..(dataLen.toInt() - 1)) {
            data[i] = (bytes[i + 5].toInt() xor keyByte).toByte()
        }

        Log.d(TAG, "Dlkho3 response cmd/data: ${cmd.toString(16)}/${data.copyOfRange(0, dataLen.toInt() + 1).toHexString()}")

        // ByteBuffer reads big-endian by default, which matches buildPacket writing the high CRC
        // byte first.
        val csum = ByteBuffer.wrap(bytes, dataLen + 5, 2).short.toUShort()
        Log.d(TAG, "chksum = ${csum.toString(16)}")
        if (csum != crc16(0x8005, 0xFFFF, bytes, 0, dataLen + 5, true, true, 0).toShort().toUShort()) {
            return mapOf("Error" to "packet CRC error")
        }

        // getInt(1) on wrap(data, 1, 4) is an absolute read, so it takes data[1..4] as a
        // big-endian Int; the wrap offset only sets the limit that the index must fit.
        return when (cmd) {
            0x11.toByte() -> mapOf("cmd" to "11", "bleKey" to data[0])
            0x21.toByte() -> {
                val timestamp = ByteBuffer.wrap(data, 1, 4).getInt(1)
                mapOf("cmd" to "21", "success" to (data[0] == 0.toByte()),
                    "timestamp" to timestamp)
            }
            0x15.toByte() -> {
                val timestamp = ByteBuffer.wrap(data, 1, 4).getInt(1)
                val duration = ByteBuffer.wrap(data, 5, 4).getInt(5)
                mapOf("cmd" to "15",
                    "success" to (data[0] == 0.toByte()),
                    "timestamp" to timestamp,
                    "duration" to duration
                )
            }
            0x31.toByte() -> {
                // A zero status byte means open, and pending_data is true when byte 6 is zero;
                // lock_bat_volt stays a raw signed Byte.
                val lock_status = if (data[0] == 0.toByte()) "open" else "closed"
                val timestamp = ByteBuffer.wrap(data, 1, 4).getInt(1)
                mapOf("cmd" to "31",
                    "lock_status" to lock_status,
                    "lock_bat_volt" to data[5],
                    "pending_data" to (data[6] == 0.toByte()),
                    "timestamp" to timestamp
                )
            }
            0x51.toByte() -> {
                val timestamp = ByteBuffer.wrap(data, 0, 4).getInt(0)
                val duration = ByteBuffer.wrap(data, 4, 4).getInt(4)
                val user_id = ByteBuffer.wrap(data, 8, 4).getInt(8)
                mapOf("cmd" to "51",
                    "timestamp" to timestamp,
                    "duration" to duration,
                    "user_id" to user_id
                )
            }
            0x52.toByte() -> {
                mapOf("cmd" to "52",
                    "success" to (data[0] == 0.toByte()))
            }
            0x81.toByte() ->
                mapOf("cmd" to "81",
                    "type" to data[0].toInt(),
                    "return_value" to data[1].toInt())
            0x60.toByte() ->
                mapOf("cmd" to "60",
                    "bike_bat_volt" to data[0]*5,
                    "speed_mode" to data[1].toInt(),
                    "speed" to ByteBuffer.wrap(data, 0, 8).getShort(2),
                    "mileage" to ByteBuffer.wrap(data, 0, 8).getShort(4),
                    "remaining_mileage" to ByteBuffer.wrap(data, 0, 8).getShort(6)
                )
            0x91.toByte() -> mapOf("cmd" to "91")
            // toHexString gives two lower-case digits a byte, so the IMEI from bytes 0 to 7 is 16
            // digits and the ICCID from bytes 8 to 17 is 20.
            0x92.toByte() -> {
                val imei = data.copyOfRange(0, 8).toHexString()
                val iccid = data.copyOfRange(8, 18).toHexString()
                mapOf("cmd" to "92", "imei" to imei, "iccid" to iccid)
            }
            else -> mapOf("Error" to "Unrecognized response")
        }
    }

    private fun buildPacket(password: Byte, cmd: Byte, data: ByteArray?): ByteArray {
        val packet = ByteArray(30)
        // 179 less the decoder's 50 is 129, i.e. 0x81, so a frame built here unmasks with the same
        // key.
        val headerByte = 179

        // header
        packet[0] = 0xFE.toByte()
        packet[1] = headerByte.toByte()

        // "password"
        if (cmd == 0x11.toByte()) {
            // Command 0x11 always sends a zero password byte, left unmasked; every other command
            // masks the password with 0x81.
            packet[2] = 0
        } else {
            packet[2] = (password.toInt() xor 0x81).toByte()
        }
        // "command"
        packet[3] = (cmd.toInt() xor 0x81).toByte()

        // "data len"
        var actual_data_len = 0
        // Null and empty data both leave length 0, so the length byte is 0x81; for 3 data bytes it
        // is 0x82.
        if (data != null) {
            for (i in 0..(data.size - 1)) {
                packet[i + 5] = (data[i].toInt() xor 0x81).toByte()
                actual_data_len = data.size
            }
        }
        packet[4] = (actual_data_len xor 0x81).toByte()

        // checksum of the packet
        val csum = crc16(0x8005, 0xFFFF, packet, 0, actual_data_len + 5, true, true, 0)
        // The CRC covers the masked bytes 0 through length + 4 and is stored high byte first,
        // right after the data.
        packet[actual_data_len + 5] = (csum shr 8).toByte()
        packet[actual_data_len + 6] = (csum and 255).toByte()

        Log.d(TAG, "packet: ${packet.copyOfRange(0, actual_data_len + 7).toHexString()}")

        return packet.copyOfRange(0, actual_data_len + 7)
    }
}
