/*
 * Carries out the key-then-command exchange over the GATT link that BasicLockDevice opens. Every
 * public command first sends 0x11 with key 0, takes bleKey from that reply and sends the real
 * command with it. Replies are read from notifications and joined until the parser stops marking
 * them partial. The encoder and parser come in through the constructor, so subclasses change only
 * the codec and the UUIDs. Calls must not overlap, since both exchanges read the one notification
 * channel.
 */
package app.ble.lock

import android.util.Log
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Dlkho3 lock, and the flow of every lock that speaks 0xFE packets: each exchange asks for a key
 * (command 0x11), then sends its command with that key. The other packet locks reuse it with their
 * own codec and UUIDs.
 */
open class BleLockDevice(
    private val encodePacket: (Byte, Byte, ByteArray?) -> ByteArray = PacketCodec::encodePacket,
    private val parseResponse: (ByteArray) -> Map<String, Any> = PacketCodec::parseResponse
) : BasicLockDevice() {
    override val serviceUuid: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    override val writeUuid: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    override val notifyUuid: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

    /** Writes one packet and reads notifications until they hold a whole reply. */
    private suspend fun sendCommandWaitforResponse(key: Byte, command: Byte, data: ByteArray?): Map<String, Any> {
        // Discovery must have run first, because writeCharacteristic is set only there.
        writeCharacteristic?.value = encodePacket(key, command, data)
        val writeSuccess = gatt?.writeCharacteristic(writeCharacteristic!!)
        Log.d("DropBluetooth", "Write success: $writeSuccess")
        // Bytes of successive notifications are appended. A reply split into 12 and 8 bytes is
        // parsed first as 12 bytes, marked partial, then as all 20.
        var packet = ByteArray(0)
        while (true) {
            // A change of any other characteristic ends the exchange with an Error map. That map
            // has no cmd, so the key check below returns null and callers report a key error.
            packet += notifications.receive() ?: return mapOf("Error" to "Unknown characteristic received")
            val response = parseResponse(packet)
            if (response["partial"] != true) return response
        }
    }

    /** Sends a command after the key exchange; null when the lock gave no key. */
    private suspend fun sendWithKey(command: Byte, data: ByteArray?): Map<String, Any>? {
        val keyResp = sendCommandWaitforResponse(0, 0x11, null)
        // The parser reports cmd as hex text, so the key reply must read "11".
        if (keyResp["cmd"] != "11") return null
        return sendCommandWaitforResponse(keyResp["bleKey"] as Byte, command, data)
    }

    suspend fun isLocked(): String {
        val statusResp = sendWithKey(0x31, null) ?: return "Error in respond key"
        if (statusResp["cmd"] != "31") return "Unrecognized check status response, expected 31"
        if (statusResp["lock_status"] == "open") return "Unlocked"
        return "Locked"
    }

    suspend fun unlock(): String {
        // Seconds since the epoch as four big-endian bytes: 100,000 s gives 00 01 86 A0.
        val time = ByteBuffer.allocate(4).putInt((System.currentTimeMillis() / 1000).toInt()).array()
        val unlockResp = sendWithKey(0x15, time) ?: return "Error in respond key"
        Log.d("DropBluetooth", "Message response: $unlockResp")
        if (unlockResp["cmd"] != "15") return "Unrecognized unlock response"
        if (unlockResp["success"] != true) return "Unlock failed"
        return "Unlock success"
    }

    suspend fun checkStatus(): Map<String, Any?> {
        val statusResp = sendWithKey(0x31, null)
            ?: return mapOf("success" to false, "message" to "Error in response key, expected 11")
        if (statusResp["cmd"] != "31")
            return mapOf("success" to false, "message" to "Unexpected response ${statusResp["cmd"]}, expected 31")
        return mapOf(
            "success" to true,
            "lock_status" to statusResp["lock_status"],
            "lock_bat_volt" to statusResp["lock_bat_volt"],
            "pending_data" to statusResp["pending_data"]
        )
    }

    suspend fun getImei(): Map<String, Any?> {
        // 0x91 does not fit a signed Byte literal, so toByte wraps it to -111. The reply is
        // expected to carry cmd 92.
        val imeiResp = sendWithKey(0x91.toByte(), null)
            ?: return mapOf("success" to false, "message" to "Error in response key, expected 11")
        if (imeiResp["cmd"] != "92")
            return mapOf("success" to false, "message" to "Unexpected response ${imeiResp["cmd"]}, expected 92")
        return mapOf("success" to true, "imei" to imeiResp["imei"], "iccid" to imeiResp["iccid"])
    }

    suspend fun reset(): String = control(1, "Reset")

    /** Control command 0x81 with one type byte; return value 0 is success. */
    protected suspend fun control(type: Byte, name: String): String {
        val controlResp = sendWithKey(0x81.toByte(), byteArrayOf(type)) ?: return "Error in respond key"
        if (controlResp["cmd"] != "81") return "Unrecognized ${name.lowercase()} response"
        // return_value must equal the Int 0; any other value, or a missing one, reports failure.
        if (controlResp["return_value"] != 0) return "$name failed"
        return "$name success"
    }
}
