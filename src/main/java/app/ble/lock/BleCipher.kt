/*
 * Encrypts single 16-byte command blocks for the lock and decrypts and parses its 16-byte replies
 * with AES in ECB mode without padding. The caller supplies the same key for both directions.
 * encryptCommand fills a random block and writes the command pair, a length byte and a
 * command-specific payload, then appends the caller's ts after the payload when the payload is at
 * least four bytes long. decryptAndParse decrypts a reply, matches its first bytes to a command,
 * and returns a map keyed by "cmd" plus the decoded fields. Nothing is kept between calls.
 */
package app.ble.lock

import android.util.Log

import java.nio.ByteBuffer
import java.util.Random

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object BleCipher {

    /**
     * The key must have a valid AES length and raw must be a whole number of 16-byte blocks, or
     * the cipher throws instead of returning a map.
     */
    fun decryptAndParse(key: ByteArray, raw: ByteArray): Map<String, Any> =
        decryptResponse(key, raw)

    private fun decryptResponse(key: ByteArray, raw: ByteArray): Map<String, Any> {
        Log.d("DropBluetooth", "_decodeResponse")
        Log.d("DropBluetooth", "raw: ${raw.toUpperHex()}")

        // ECB without padding decrypts each 16-byte block on its own, so a raw length that is not
        // a multiple of 16 makes doFinal throw IllegalBlockSizeException.
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        val secretKey = SecretKeySpec(key, "AES")
        cipher.init(Cipher.DECRYPT_MODE, secretKey)
        val decrypted = cipher.doFinal(raw)

        Log.d("DropBluetooth", "decrypted. ${decrypted.toUpperHex()}")

        // Replies use the layout encryptCommand writes: byte 0 is the main command, byte 1 the sub
        // command, byte 2 the payload length and the payload starts at byte 3. Most branches treat
        // byte 3 as a status where 0x00 means success.
        if (decrypted[0] == 0x06.toByte() && decrypted[1] == 0x02.toByte() && decrypted[2] == 0x04.toByte()){
            // The absolute getInt reads bytes 3 to 6 of the decrypted block in big-endian order,
            // so 03 A1 00 07 gives 0x03A10007.
            val bleToken = ByteBuffer.wrap(decrypted, 3, 4).getInt(3)
            return mapOf("cmd" to "0602", "bleToken" to bleToken)
        } else if (decrypted[0] == 0x06.toByte() && decrypted[1] == 0x04.toByte()){
            return mapOf("cmd" to "0604", "success" to (decrypted[3] == 0x00.toByte()))
        } else if (decrypted[0] == 0x02.toByte() && decrypted[1] == 0x02.toByte()){
            // Bytes 3 and 4 form a big-endian short, and byte 5 is returned as a signed Byte.
            val bikeBatVolt = ByteBuffer.wrap(decrypted, 3, 2).getShort(3)
            return mapOf("cmd" to "0202", "bike_bat_volt" to bikeBatVolt, "lock_bat_pcent" to decrypted[5])
        } else if (decrypted[0] == 0x05.toByte()) {
            if (decrypted[1] == 0x02.toByte()){
                return mapOf("cmd" to "0502", "success" to (decrypted[3] == 0x00.toByte()))
            } else if (decrypted[1] == 0x0D.toByte()) {
                return mapOf("cmd" to "050d", "success" to (decrypted[3] == 0x00.toByte()))
            } else if (decrypted[1] == 0x08.toByte()) {
                return mapOf("cmd" to "0508", "success" to (decrypted[3] == 0x00.toByte()))
            } else if (decrypted[1] == 0x0F.toByte()) {
                val status = if (decrypted[3] == 0x00.toByte()) "open" else "closed"
                return mapOf("cmd" to "050f", "lock_status" to status)
            } else if (decrypted[1] == 0x05.toByte()) {
                return mapOf("cmd" to "0505", "success" to (decrypted[3] == 0x00.toByte()))
            } else if (decrypted[1] == 0x20.toByte()) {
                return mapOf("cmd" to "0520", "success" to (decrypted[3] == 0x00.toByte()))
            } else if (decrypted[1] == 0x21.toByte()) {
                return mapOf("cmd" to "0521", "success" to (decrypted[3] == 0x00.toByte()))
            } else if (decrypted[1] == 0x22.toByte()) {
                // Reads big-endian shorts from bytes 11–12 and 13–14, while the single-byte fields
                // before them are returned raw as Byte values.
                val curCharging = ByteBuffer.wrap(decrypted, 11, 2).getShort(11)
                val unlockCount = ByteBuffer.wrap(decrypted, 13, 2).getShort(13)
                return mapOf("cmd" to "0522", "status_byte" to decrypted[3], "bat_lvl" to decrypted[4], "gsm_status" to decrypted[5], "online_time" to decrypted[6], "gsm_csq" to decrypted[7], "gps_status" to decrypted[8], "gps_time" to decrypted[9], "sat_count" to decrypted[10], "cur_charging" to curCharging, "unlock_count" to unlockCount)
            } else if (decrypted[1] == 0x23.toByte()) {
                // Takes seven bytes, indices 3 through 9 inclusive, as uppercase hex.
                val gsmId = decrypted.sliceArray(3..9).toUpperHex()
                return mapOf("cmd" to "0523", "gsm_id" to gsmId)
            } else if (decrypted[1] == 0x24.toByte()) {
                // The length comes from byte 2, so a reply starting 05 24 03 followed by three
                // text bytes yields a three-character string.
                val version = decrypted.sliceArray(3 until 3+decrypted[2]).decodeToString()
                return mapOf("cmd" to "0524", "version" to version)
            } else if (decrypted[1] == 0x28.toByte()) {
                // Takes eleven bytes, indices 3 through 13 inclusive.
                val iccid = decrypted.sliceArray(3..13).toUpperHex()
                return mapOf("cmd" to "0528", "iccid" to iccid)
            }
        }
        // Reached for any unmatched pair, including a 0x05 main command with an unknown sub
        // command.
        throw Exception("Error")
    }

    // Encrypts a command packet with the key
    internal fun encryptCommand(key: ByteArray, ts:Int, mainCmd: Byte, subCmd: Byte, data: ByteArray? = null): ByteArray {
        // The block is one AES block of 16 bytes, filled at random first, so every byte not
        // written below stays random.
        val packet = ByteArray(16)
        Random().nextBytes(packet)  // random padding
        var len = 8  // default payload length
        packet[0] = mainCmd
        packet[1] = subCmd
        // Byte 3 defaults to 0x01, and branches that carry data overwrite it.
        packet[3] = 0x01
        if (mainCmd == 0x06.toByte()) {
            if (subCmd == 0x01.toByte()) {
                packet[3] = 0x01
                len = 1
            } else if (subCmd == 0x03.toByte()) {
                // Current Unix seconds are written little-endian into bytes 3 to 6, so 0x12345678
                // becomes 78 56 34 12. This value is separate from ts, which is written after it.
                val timestamp = (System.currentTimeMillis() / 1000).toInt()
                packet[3] = (timestamp and 0xFF).toByte()
                packet[4] = ((timestamp ushr 8) and 0xFF).toByte()
                packet[5] = ((timestamp ushr 16) and 0xFF).toByte()
                packet[6] = ((timestamp ushr 24) and 0xFF).toByte()
                len = 4
            } else {
                throw Exception("Error")
            }
        } else if (mainCmd == 0x02.toByte() && subCmd == 0x01.toByte()) {
            packet[3] = 0x01
            len = 1
        } else if (mainCmd == 0x03.toByte() && subCmd == 0x01.toByte()) {
            packet[3] = 0x01
            len = 1
        } else if (mainCmd == 0x05.toByte()) {
            if (subCmd == 0x01.toByte()) {
                // Writes six ASCII '0' bytes.
                for (i in 0..5) packet[i + 3] = 0x30
                len = 6
            } else if (subCmd == 0x03.toByte() || subCmd == 0x04.toByte()) {
                // data must hold at least six bytes, and a null data throws NullPointerException
                // through !!.
                for (i in 0..5) packet[i + 3] = data!![i]
                len = 6
            } else if (subCmd == 0x20.toByte() || subCmd == 0x0E.toByte() || subCmd == 0x0C.toByte()) {
                len = 1
            } else if (subCmd == 0x21.toByte()) {
                packet[3] = data!![0]
                len = 1
            } else if (subCmd == 0x22.toByte() || subCmd == 0x23.toByte() || subCmd == 0x24.toByte() || subCmd == 0x25.toByte() || subCmd == 0x22.toByte()) {
                packet[3] = 0x00
                len = 1
            } else {
                throw Exception("error")
            }
        } else if (mainCmd == 0x07.toByte()) {
            if (subCmd == 0x01.toByte()) {
                // Sends the first eight bytes of data, while sub command 0x03 sends bytes 8 to 15,
                // so a 16-byte data is split across two calls. len stays at its default of 8.
                for (i in 0..7) packet[i + 3] = data!![i]
            } else if (subCmd == 0x03.toByte()) {
                for (i in 0..7) packet[i + 3] = data!![i + 8]
            } else {
                throw Exception("error")
            }
        } else {
            throw Exception("error")
        }

        // ts is written big-endian at index len + 3: bytes 7–10 for len 4, 9–12 for len 6 and
        // 11–14 for len 8, all inside the 16-byte block. One-byte payloads carry no ts.
        if (len >= 4) {
            ByteBuffer.wrap(packet, len + 3, 4).putInt(ts)
        }
        // The length is written after the branches so that it matches the branch taken.
        packet[2] = len.toByte()

        Log.d("DropBluetooth", "payload: ${packet.toUpperHex()}")

        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        val secretKey = SecretKeySpec(key, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        return cipher.doFinal(packet)
    }
}
