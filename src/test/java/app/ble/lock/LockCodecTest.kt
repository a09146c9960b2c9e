/*
 * Robolectric tests of the lock codecs: the four 0xFE frame codecs share one set of
 * encode-then-decode checks, and the AES reply parsers get payloads encrypted here with a fixed
 * test key.
 */
package app.ble.lock

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockCodecTest {
    /** Each 0xFE codec, with what it answers for a packet cut short within its stated length. */
    private val codecs = listOf(
        Triple(PacketCodec::encodePacket, PacketCodec::parseResponse, mapOf("partial" to true)),
        Triple(LegacyPacketCodec::encodePacket, LegacyPacketCodec::parseResponse, mapOf("partial" to true)),
        Triple(BlePacketCodec::encodePacket, BlePacketCodec::parseResponse, mapOf("Error" to "packet format error")),
        Triple(BlePacketCodec2::encodePacket, BlePacketCodec2::decodeResponse, mapOf("Error" to "packet format error"))
    )

    @Test
    fun packetCodecsRejectABadCrcAShortPacketAPartialOneAndALengthAbove127() {
        for ((encode, decode, partial) in codecs) {
            val packet = encode(0x42, 0x31, byteArrayOf(1, 0, 0, 0, 0, 39, 1))
            assertEquals("closed", decode(packet)["lock_status"])
            // Changing only the last byte, which belongs to the CRC, keeps the frame's shape so
            // only the CRC check can fail.
            val badCrc = packet.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
            assertEquals(mapOf("Error" to "packet CRC error"), decode(badCrc))
            assertEquals(mapOf("Error" to "packet format error"), decode(packet.copyOf(6)))
            assertEquals(partial, decode(packet.copyOf(packet.size - 1)))
            // Byte 4 holds the length masked with (byte 1 - 50) and 0xFF, so storing mask xor 0x80
            // unmasks to 128: with byte 1 at 0x60 the mask is 0x2E and 0xAE xor 0x2E = 0x80.
            val length128 = packet.copyOf().also { it[4] = (((it[1] - 50) and 0xFF) xor 0x80).toByte() }
            assertEquals(mapOf("Error" to "packet format error"), decode(length128))
        }
    }

    @Test
    fun dlkho3AndDlkho5CodecsDecodeAReplyWithoutData() {
        // Null data must still encode, and the decoded map then holds only cmd.
        for ((encode, decode) in codecs.take(2)) assertEquals(mapOf("cmd" to "91"), decode(encode(0x42, 0x91.toByte(), null)))
    }

    @Test
    fun aesRepliesThatTheCodecsDoNotKnowThrowAndAnInvalidTokenIsReported() {
        val key = ByteArray(16) { (it * 7).toByte() }
        val unknown = encrypt(key, byteArrayOf(0x7F, 0x7F, 1, 0))
        assertThrows(Exception::class.java) { BleCipher.decryptAndParse(key, unknown) }
        assertThrows(Exception::class.java) { decodeResponse(key, unknown) }
        assertEquals(mapOf("cmd" to "0103", "invalid_token" to true), decodeResponse(key, encrypt(key, byteArrayOf(1, 3, 1, 1))))
    }

    @Test
    fun aesRepliesTakeTheFieldsOfTheirDeclaredLength() {
        val key = ByteArray(16) { (it * 7).toByte() }
        // The non-zero 0x7E right after each field means a parser reading past its declared
        // length, or up to the first zero, would give a wrong value.
        val padding: Byte = 0x7E
        assertEquals("1.2", BleCipher.decryptAndParse(key, encrypt(key, byteArrayOf(5, 0x24, 3) + "1.2".toByteArray() + padding))["version"])
        assertEquals(mapOf("cmd" to "0904", "success" to true), decodeResponse(key, encrypt(key, byteArrayOf(9, 4, 1, 0))))
        // Two decimal digits per byte: 8 bytes give the 16-digit IMEI, 10 bytes the 20-digit
        // ICCID.
        val imei = byteArrayOf(0x08, 0x66, 0x12, 0x34, 0x56, 0x78, 0x90.toByte(), 0x12)
        assertEquals("0866123456789012", decodeResponse(key, encrypt(key, byteArrayOf(5, 2, 8) + imei + padding))["imei"])
        val iccid = byteArrayOf(0x89.toByte(), 0x86.toByte(), 0x00, 0x12, 0x34, 0x56, 0x78, 0x90.toByte(), 0x12, 0x34)
        assertEquals("89860012345678901234", decodeResponse(key, encrypt(key, byteArrayOf(6, 2, 10) + iccid + padding))["iccid"])
    }

    /**
     * copyOf(16) pads with zeros to the single AES block NoPadding needs; the payloads here are at
     * most 14 bytes, and a longer one would be cut.
     */
    private fun encrypt(key: ByteArray, payload: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }.doFinal(payload.copyOf(16))
}
