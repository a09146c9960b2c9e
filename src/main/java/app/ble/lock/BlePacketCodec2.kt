/*
 * Builds command packets for the lock and parses its replies, both framed as 0xFE, key byte,
 * advise, command, length, data and a two-byte CRC. _encodePacket XORs advise, command, length and
 * data with a fixed key, then appends crc16 of the bytes so far. _decodeResponse recovers the key
 * from byte 1, checks length and CRC the same way, and maps each known reply's data to named
 * fields. Nothing is kept between calls, and decode failures return a single "Error" entry.
 */
package app.ble.lock

import android.util.Log
import java.nio.ByteBuffer

/**
 * PacketCodec for Omni3g Lock.
 */
object BlePacketCodec2 {

    //*******************
    //// CRC Algorithm
    //*******************

    private fun crc16(polynomial: Int, initial: Int, data: ByteArray, start: Int, len: Int,
        reflected: Boolean, postReflected: Boolean, finalXOR: Int): Int {
        // Feeds data[start, start+len) into the register bit by bit, stopping early at the array
        // end; with reflected set, each byte goes in least significant bit first. crc is not
        // masked inside the loop, so only bit 15 matters there and the higher bits are dropped by
        // the final step.
        var crc = initial // intial crc value 0xFFFF 65535

        for (i in start until start + len) {
            if (i >= data.size) {
                break
            }

            val currByte = data[i]
            for (j in 0 until 8) {

                // For regular inputs, j
                // For inputs parsed in Little Endian, use reversed relative index (7-j)
                val bitIndex = if(reflected) 7 - j else j

                // Shifting by at most 7 and keeping only bit 0 makes the sign extension of
                // negative bytes irrelevant.
                val inputBit = currByte.toInt() shr (7 - bitIndex) and 1 == 1

                val msb = crc shr 15 and 1 == 1
                crc = crc shl 1

                if (inputBit xor msb) {
                    crc = crc xor polynomial
                }
            }
        }

        // Reverse the CRC-16 result if needed
        if(postReflected){
            // Post reflection applied, finalXOR is a 16-bit constant
            return finalXOR xor (Integer.reverse(crc) ushr 16)
        }

        // With post reflection, reversing all 32 bits and shifting right 16 keeps only the
        // bit-reversed low 16 bits; this plain branch masks instead.
        return (crc xor finalXOR) and 0xFFFF
    }

    fun decodeResponse (message: ByteArray) : Map<String, Any> {
        return _decodeResponse(message)
    }

    fun encodePacket (advise: Byte, cmd: Byte, data: ByteArray?) : ByteArray {
        return _encodePacket(advise, cmd, data)
    }

    /// TODO - End Gracefully in any situation where integrity errors are possible somehow but also throw an Exception too.
    /// TODO - Get back to this task after passing packet data and showing it for now.

    private fun _decodeResponse(message: ByteArray): Map<String, Any> {
        Log.d("LockBluetooth", "_decodeResponse")
        Log.d("LockBluetooth", "raw: ${message.joinToString("") { "%02X".format(it) }}")

        if (message.size >= 7 && message[0] == 0xFE.toByte() ) {
            // Byte 1 minus 50, wrapped to a byte, is the key: 0xB3 from the encoder gives 0x81.
            // XOR with it restores command, length and data.
            val keyByte = (message[1].toInt() - 50) and 0xFF
            val responseCmd = (keyByte xor message[3].toInt()).toByte()
            val responseDataLen = (keyByte xor message[4].toInt()).toByte()
            Log.d("LockBluetooth", "cmd: ${responseCmd.toString(16)}, dataLen: ${responseDataLen.toString(16)}")

            // error
            if (responseDataLen < 1 || responseDataLen >= 30 || responseDataLen + 7 > message.size) {
                // Only lengths 1 to 29 that fit are accepted, e.g. length 4 needs 11 bytes: 5
                // header, 4 data and 2 CRC. A decoded length of 0x80 or more is a negative Byte
                // and fails the first test.
                Log.d("LockBluetooth", "error: data packet length byte mismatch.")
                return mapOf("Error" to "packet format error")
            }

            // extract data
            var data = ByteArray(30)
            // data is zero-filled to 30 bytes, so fields read past the reported length come back
            // as 0 instead of throwing.
            for (i in 0.. responseDataLen - 1) {
                data[i] = (keyByte xor message[i+5].toInt()).toByte()
            }
            Log.d("LockBluetooth", "Omni3g response cmd: ${responseCmd.toString(16)}")
            Log.d("LockBluetooth", "Omni3g response data: ${data.sliceArray(0..responseDataLen).joinToString("") { "%02X".format(it) }}")

            // extract checksum and verification
            val checkSumIdx = 5 + responseDataLen
            // getShort takes an absolute index into the whole array and reads big-endian, so the
            // CRC is the two bytes right after the data, high byte first.
            var view = ByteBuffer.wrap(message, checkSumIdx, 2)
            val chksum = view.getShort(checkSumIdx).toUShort()
            Log.d("LockBluetooth", "chksum = ${chksum.toString(16)}")
            // The CRC covers every byte before it with data still XORed, as _encodePacket computes
            // it.
            val computedChkSum = crc16(
                0x8005, 0xFFFF, message, 0, checkSumIdx,
                reflected = true, postReflected = true, finalXOR = 0x0
            ).toShort().toUShort()
            if (chksum != computedChkSum) {
                return mapOf("Error" to "packet CRC error")
            }

            when (responseCmd) {
                // ping response
                0x11.toByte() -> {
                    return mapOf("cmd" to "11", "bleKey" to data[0])
                }
                // verify response
                0x21.toByte() -> {
                    view = ByteBuffer.wrap(data, 1, 4)
                    // Ints are read big-endian at absolute offsets in data, after a status byte
                    // where 0 means success.
                    val timestamp = view.getInt(1)
                    return mapOf(
                        "cmd" to "21",
                        "success" to (data[0].toInt() == 0),
                        "timestamp" to timestamp
                    )
                }
                // unlock response
                0x15.toByte() -> {
                    view = ByteBuffer.wrap(data, 1, 4)
                    val checkInTimestamp = view.getInt(1)
                    view = ByteBuffer.wrap(data, 5, 4)
                    val activationDuration = view.getInt(5)

                    return mapOf(
                        "cmd" to "15",
                        "success" to (data[0].toInt() == 0),
                        "timestamp" to checkInTimestamp,
                        "duration" to activationDuration
                    )
                }
                // lock status response
                0x31.toByte() -> {
                    val lockStatus = if (data[0].toInt() == 0) "open" else "closed"
                    view = ByteBuffer.wrap(data, 1, 4)
                    val statusTimestamp = view.getInt(1)

                    return mapOf(
                        "cmd" to "31",
                        "lock_status" to lockStatus,
                        "lock_bat_volt" to data[5],
                        "pending_data" to (data[6].toInt() == 0),
                        "timestamp" to statusTimestamp
                    )
                }
                // upload log info response
                0x51.toByte() -> {
                    // This reply has no status byte, so its three ints start at offset 0.
                    view = ByteBuffer.wrap(data, 0, 4)                  // First 4 bytes (index 0-3)
                    val timestamp = view.getInt(0)

                    view = ByteBuffer.wrap(data, 4, 4)                  // Next 4 bytes (index 4-7)
                    val duration = view.getInt(4)

                    view = ByteBuffer.wrap(data, 8, 4)                  // Next 4 bytes (index 8-11)
                    val userId = view.getInt(8)
                    return mapOf("cmd" to "51", "timestamp" to timestamp, "duration" to duration, "user_id" to userId)}
                // upload log info verify response
                0x52.toByte() -> {
                    return mapOf("cmd" to "52", "success" to (data[0].toInt() == 0))}
                // unrecognized response
                else -> { return mapOf("Error" to "Unrecognized response") }
            }
        } else {
            return mapOf("Error" to "packet format error")
        }
    }


    private fun _encodePacket(advise: Byte, cmd: Byte, data: ByteArray?): ByteArray{
        // (set head and stx)
        var omni3gPacket = ByteArray(30);
        omni3gPacket[0] = 0xfe.toByte()
        // The decoder derives key 0x81 from this byte, matching keyByte.
        omni3gPacket[1] = 0xb3.toByte()

        // (set advise)
        val keyByte = 0x81
        // For ping (0x11) the advise byte is sent as 0 without the key.
        val advise = if (cmd.toInt() == 0x11) 0x00.toByte() else (advise.toInt() xor keyByte).toByte()

        omni3gPacket[2] = advise

        // (set cmd)
        omni3gPacket[3] = (cmd.toInt() xor keyByte).toByte()

        // (set data length)
        var datalen = 0
        // More than 23 data bytes overrun the 30-byte buffer by the time the CRC is written,
        // throwing ArrayIndexOutOfBoundsException. Null data is sent as length 0, which becomes
        // byte 0x81.
        if (data != null) {
            datalen = data.size
            for (i in 0..datalen - 1) {
                omni3gPacket[i + 5] = (data[i].toInt() xor keyByte).toByte()
            }
        }
        omni3gPacket[4] = (datalen xor keyByte).toByte()

        // (set crc16)
        val crc16Result = crc16(
            0x8005, 0xFFFF, omni3gPacket, 0,
            datalen + 5, reflected = true,
            postReflected = true, finalXOR = 0x0
        )

        // add crc16 result to raw packet
        omni3gPacket[datalen + 5] = ((crc16Result shr 8).toByte())
        // High byte first, the order the decoder reads back; the slice below keeps 7 + datalen
        // bytes, e.g. 7 for no data.
        omni3gPacket[datalen + 6] = (crc16Result and 0xFF).toByte()

        Log.d("LockBluetooth", "packet: ${omni3gPacket.sliceArray(0..datalen + 6).joinToString("") { "%02X".format(it) }}")
        return omni3gPacket.sliceArray(0..datalen + 6)
    }

}
