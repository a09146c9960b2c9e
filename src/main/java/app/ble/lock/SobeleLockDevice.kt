/*
 * Talks to the lock with a key that each call passes as hex. Every public command decodes the key,
 * fetches a token with command 1 and parameter 1, then sends its own commands carrying that token.
 * Encoding and decoding both take the key. Each reply is read from a single notification rather
 * than joined from several.
 */
package app.ble.lock

import android.util.Log
import app.ble.lock.BleHelper.hexToBytes
import java.util.UUID

/** Sobele lock: LockProtocol's commands, each after a token exchange. */
class SobeleLockDevice : BasicLockDevice() {
    override val serviceUuid: UUID = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb")
    override val writeUuid: UUID = UUID.fromString("000036f9-0000-1000-8000-00805f9b34fb")
    override val notifyUuid: UUID = UUID.fromString("000036fa-0000-1000-8000-00805f9b34fb")

    private suspend fun sendCommandWaitforResponse(key: ByteArray, token: Int, cmd: Byte, param: Byte): Map<String, Any?> {
        writeCharacteristic?.value = encodeCommand(key, token, cmd, param)
        val writeSuccess = gatt?.writeCharacteristic(writeCharacteristic!!)
        Log.d("DropBluetooth", "Write success: $writeSuccess")
        // One notification is taken as the whole reply; a change of another characteristic gives
        // an Error map with no cmd.
        val responsePayload = notifications.receive()
            ?: return mapOf("Error" to "Unknown characteristic received")
        return decodeResponse(key, responsePayload)
    }

    private suspend fun token(key: ByteArray): Int? {
        val tokenResp = sendCommandWaitforResponse(key, 0, 1, 1)
        // The token reply must read cmd "0102" and carry an Int bleToken; anything else gives
        // null, which callers report as a token error.
        return if (tokenResp["cmd"] == "0102") tokenResp["bleToken"] as? Int else null
    }

    suspend fun isLocked(keyHex: String): String {
        val key = keyHex.hexToBytes()
        val token = token(key) ?: return "Error in respond token"
        val statusResp = sendCommandWaitforResponse(key, token, 2, 1)
        if (statusResp["cmd"] != "0202") return "Unrecognized check status response, expected 0202"
        if (statusResp["lock_status"] == "open") return "Unlocked"
        return "Locked"
    }

    suspend fun unlock(keyHex: String): String {
        val key = keyHex.hexToBytes()
        val token = token(key) ?: return "Error in respond token"
        val unlockResp = sendCommandWaitforResponse(key, token, 2, 4)
        Log.d("DropBluetooth", "Message response: $unlockResp")
        if (unlockResp["cmd"] != "0205") return "Unrecognized unlock response"
        return "Unlock success"
    }

    suspend fun checkStatus(keyHex: String): Map<String, Any?> {
        val key = keyHex.hexToBytes()
        val token = token(key) ?: return mapOf("success" to false, "message" to "Error in response token, expected 0102")
        val statusResp = sendCommandWaitforResponse(key, token, 2, 1)
        if (statusResp["cmd"] != "0202")
            return mapOf("success" to false, "message" to "Unexpected response ${statusResp["cmd"]}, expected 0202")
        // The same token serves both the status and the battery command.
        val batteryResp = sendCommandWaitforResponse(key, token, 4, 1)
        if (batteryResp["cmd"] != "0402")
            return mapOf("success" to false, "message" to "Unexpected response ${batteryResp["cmd"]}, expected 0402")
        // Reply keys are renamed for Dart: lock_bat_pcent becomes lock_battery_percentage and
        // lock_bat_volt becomes lock_battery_voltage.
        return mapOf(
            "success" to true,
            "lock_status" to statusResp["lock_status"],
            "lock_battery_percentage" to batteryResp["lock_bat_pcent"],
            "lock_battery_voltage" to batteryResp["lock_bat_volt"]
        )
    }
}
