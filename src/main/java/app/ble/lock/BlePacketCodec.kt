/*
 * Frames and unframes the lock's plain command packets. Each packet holds 0xFE, a key byte, a
 * password byte, the command, a length and the payload, and everything from the password byte on
 * is XOR-masked. A big-endian CRC-16 over all preceding bytes follows. buildPacket masks with the
 * fixed byte 0x81, and decodeResponse derives the mask from the reply's second byte. Both
 * directions share crc16, and the decoder returns error maps rather than throwing on bad framing
 * or checksum.
 */
package app.ble.lock

import android.util.Log

import java.nio.ByteBuffer

object BlePacketCodec {

    fun parseResponse(raw: ByteArray): Map<String, Any> = decodeResponse(raw)

    fun encodePacket(password: Byte, cmd: Byte, data: ByteArray?): ByteArray = buildPacket(password, cmd, data)

    // CRC-16 over data[offset, offset + length), bit by bit with the given polynomial
    private fun crc16(
        polynomial: Int, crc: Int, data: ByteArray, offset: Int, length: Int,
        reflectIn: Boolean, reflectOut: Boolean, xorOut: Int
    ): Int {
        // The running value is never masked inside the loop, so bits above 15 accumulate. Only bit
        // 15 is tested at each step, and the final steps keep just the low 16 bits.
        var crc = crc
        for (i in offset until minOf(offset + length, data.size)) {
            val byte = data[i]
            for (j in 0..7) {
                // With reflectIn, each byte is fed least significant bit first.
                val dataBit = (byte.toInt() shr (if (reflectIn) j else 7 - j)) and 1
                val topBit = (crc shr 15) and 1
                crc = crc shl 1
                // The polynomial is applied when the outgoing top bit differs from the incoming
                // data bit.
                if (topBit xor dataBit == 1) {
                    crc = crc xor polynomial
                }
            }
        }
        // Integer.reverse moves the low 16 bits to the top in reversed order, and ushr 16 brings
        // them back down as a 16-bit reflected result. Both callers use polynomial 0x8005, initial
        // value 0xFFFF, reflection in and out, and no final XOR, which are the CRC-16/MODBUS
        // parameters.
        if (reflectOut) {
            crc = Integer.reverse(crc)
            crc = crc ushr 16
            crc = crc xor xorOut
        } else {
            crc = crc xor xorOut
            crc = crc and 0xffff
        }
        return crc
    }

    private fun decodeResponse(raw: ByteArray): Map<String, Any> {
        Log.d("DropBluetooth", "_decodeResponse")
        Log.d("DropBluetooth", "raw: ${raw.toUpperHex()}")

        if (raw.size >= 7) {
            if (raw[0] == 0xFE.toByte()) {
                // raw[1] is signed, so 0xB3 reads as -77. Subtracting 50 gives -127, and masking
                // with 0xFF gives 129 (0x81), the same mask buildPacket uses.
                val keyByte = (raw[1].toInt() - 50) and 0xFF
                val cmd = (raw[3].toInt() xor keyByte).toByte()
                // dataLen stays a signed Byte, so unmasked lengths of 0x80 and above are negative
                // and fail the check below.
                var dataLen = (raw[4].toInt() xor keyByte).toByte()
                Log.d("DropBluetooth", "cmd: ${cmd.toString(16)}, dataLen: ${dataLen.toString(16)}")

                // The buffer is zero-filled, so fixed-offset reads below that go past dataLen see
                // zeros instead of throwing.
                val data = ByteArray(30)
                // Rejects empty payloads, payloads that together with the 5-byte header and 2-byte
                // CRC exceed raw, and payloads of 30 bytes or more.
                if (dataLen < 1 || dataLen + 7 > raw.size || dataLen >= data.size) {
                    Log.d("DropBluetooth", "error: data packet length byte mismatch.")
                    return mapOf("Error" to "packet format error")
                }
                for (i in 0..dataLen - 1) {
                    data[i] = (raw[i + 5].toInt() xor keyByte).toByte()
                }
                Log.d("DropBluetooth", "Dlkuo4 response cmd: ${cmd.toString(16)}")

                val hexData = data.sliceArray(0..dataLen)
                Log.d("DropBluetooth", "Dlkuo4 response data: ${hexData.toUpperHex()}")

                val idx = 5 + dataLen
                // The checksum sits right after the payload in big-endian order; for dataLen 2 it
                // is raw[7] and raw[8].
                val actualChksumBuffer = ByteBuffer.wrap(raw, idx, 2)
                val actualChksum = actualChksumBuffer.getShort(idx).toUShort()
                Log.d("DropBluetooth", "chksum = ${actualChksum.toString(16)}")

                // The CRC covers the bytes as received, still masked, from the 0xFE start through
                // the end of the payload.
                val expectedChksum = crc16(0x8005, 0xFFFF, raw, 0, idx, true, true, 0x0000).toUShort()
                if (actualChksum != expectedChksum) {
                    return mapOf("Error" to "packet CRC error")
                }

                when {
                    cmd == 0x11.toByte() -> {
                        return mapOf("cmd" to "11", "bleKey" to data[0])
                    }
                    cmd == 0x21.toByte() -> {
                        // Timestamps and durations are big-endian ints at fixed offsets in the
                        // unmasked data.
                        val ts = ByteBuffer.wrap(data, 1, 4).getInt(1)
                        return mapOf("cmd" to "21", "success" to (data[0] == 0x00.toByte()), "timestamp" to ts)
                    }
                    cmd == 0x15.toByte() -> {
                        val ts = ByteBuffer.wrap(data, 1, 4).getInt(1)
                        val dur = ByteBuffer.wrap(data, 5, 4).getInt(5)
                        return mapOf("cmd" to "15", "success" to (data[0] == 0x00.toByte()), "timestamp" to ts, "duration" to dur)
                    }
                    cmd == 0x31.toByte() -> {
                        val status = if (data[0] == 0x00.toByte()) "open" else "closed"
                        val ts = ByteBuffer.wrap(data, 1, 4).getInt(1)
                        return mapOf("cmd" to "31", "lock_status" to status, "lock_bat_volt" to data[5], "pending_data" to (data[6] == 0x00.toByte()), "timestamp" to ts)
                    }
                    cmd == 0x51.toByte() -> {
                        val startTime = ByteBuffer.wrap(data, 0, 4).getInt(0)
                        val dur = ByteBuffer.wrap(data, 4, 4).getInt(4)
                        val userId = ByteBuffer.wrap(data, 8, 4).getInt(8)
                        return mapOf("cmd" to "51", "timestamp" to startTime, "duration" to dur, "user_id" to userId)
                    }
                    cmd == 0x52.toByte() -> {
                        return mapOf("cmd" to "52", "success" to (data[0] == 0x00.toByte()))
                    }
                    cmd == 0x81.toByte() -> {
                        return mapOf("cmd" to "81", "type" to data[0].toInt(), "return_value" to data[1].toInt())
                    }
                    cmd == 0x91.toByte() -> {
                        return mapOf("cmd" to "91")
                    }
                    cmd == 0x92.toByte() -> {
                        // Reads 18 bytes of the 30-byte buffer, whatever dataLen was.
                        val imei = data.copyOfRange(0, 8).toUpperHex()
                        val iccid = data.copyOfRange(8, 18).toUpperHex()
                        return mapOf("cmd" to "92", "imei" to imei, "iccid" to iccid)
                    }
                    else -> {
                        return mapOf("Error" to "Unrecognized response")
                    }
                }
            }
        }
        // Also returned when raw is shorter than 7 bytes or does not start with 0xFE.
        return mapOf("Error" to "packet format error")
    }

    /**
     * The header, payload and checksum must fit 30 bytes, so data may hold at most 23 bytes; more
     * throws ArrayIndexOutOfBoundsException.
     */
    private fun buildPacket(password: Byte, cmd: Byte, data: ByteArray?): ByteArray {
        val packet = ByteArray(30)

        packet[0] = 0xFE.toByte()
        packet[1] = 0xB3.toByte()
        // Command 0x11 goes out with an unmasked zero password byte, and every other command
        // carries password XOR 0x81.
        if (cmd == 0x11.toByte()) {
            packet[2] = 0x00
        } else {
            packet[2] = (password.toInt() xor 0x81).toByte()
        }
        packet[3] = (cmd.toInt() xor 0x81).toByte()
        var dataLen = 0
        if (data != null) {
            dataLen = data.size
            for (i in 0..dataLen - 1) {
                packet[i + 5] = (data[i].toInt() xor 0x81).toByte()
            }
        }
        // The length is masked like the payload, so a null or empty payload sends 0x81.
        packet[4] = (dataLen xor 0x81).toByte()

        val idx = dataLen + 5
        // The CRC runs over the masked bytes, as decodeResponse checks them, and is stored high
        // byte first.
        val chksum = crc16(0x8005, 0xFFFF, packet, 0, idx, true, true, 0x0000)
        packet[idx] = (chksum shr 8).toByte()
        packet[idx + 1] = (chksum and 0xFF).toByte()

        Log.d("DropBluetooth", "packet: ${packet.sliceArray(0..idx+1).toUpperHex()}")
        // Returns only the header, payload and CRC, which is 7 bytes for a null payload.
        return packet.sliceArray(0..idx+1)
    }
}
