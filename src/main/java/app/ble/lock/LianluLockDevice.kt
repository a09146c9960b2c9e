/*
 * Runs request/response exchanges with the lock over BLE. Each exchange encrypts a command with
 * the caller's hex key, writes it to the write characteristic, and suspends until the next
 * notification arrives, which is decrypted into a field map. Every public operation first sends
 * command 6, action 1 with token 0 to get a token. It then sends its real commands with that token
 * and checks each reply's cmd value before reading fields.
 */
package app.ble.lock

import android.util.Log
import app.ble.lock.BleHelper.hexToBytes
import java.util.UUID

open class LianluLockDevice : BasicLockDevice() {
    /**
     * Only one request should be in flight at a time, because the reply is simply the next value
     * received from notifications. Overlapping calls could pair a request with another call's
     * reply.
     */
    protected suspend fun sendCommandWaitforResponse(
        keyBytes: ByteArray, token: Int, cmd: Byte, action: Byte
    ): Map<String, Any?> {
        Log.d("DropBluetooth", "Setup query...")
        writeCharacteristic?.value = BleCipher.encryptCommand(keyBytes, token, cmd, action)
        // A false or null write result is only logged, and the call still waits for a reply.
        val writeSuccess = gatt?.writeCharacteristic(writeCharacteristic!!)
        Log.d("DropBluetooth", "Write success: $writeSuccess")

        // Suspends until the lock answers on the notification channel
        val responsePayload = notifications.receive()
            ?: return mapOf("Error" to "Unknown characteristic received")
        // The error map above has no cmd key, so every caller's cmd check treats it as a failed
        // step.
        return BleCipher.decryptAndParse(keyBytes, responsePayload)
    }

    suspend fun checkStatus(keyHex: String): Map<String, Any?> {
        val keyBytes = keyHex.hexToBytes()
        // A valid token reply has cmd 0602 and an Int bleToken, which is reused for the later
        // commands.
        val tokenResp = sendCommandWaitforResponse(keyBytes, 0, 6, 1)
        if (tokenResp["cmd"] != "0602")
            return mapOf("success" to false, "message" to "Error in response token, expected 0602")
        val token = tokenResp["bleToken"] as? Int ?: return mapOf("success" to false, "message" to "Invalid token")
        Log.d("DropBluetooth", "Request lock status...")
        // The status query (5, 14) is answered with cmd 050f, and the battery query (2, 1) with
        // 0202.
        val statusResp = sendCommandWaitforResponse(keyBytes,  token, 5, 14)
        Log.d("DropBluetooth", "Message response: $statusResp")
        if (statusResp["cmd"] != "050f")
            return mapOf("success" to false, "message" to "Unexpected response ${statusResp["cmd"]}, expected 050f")
        Log.d("DropBluetooth", "Request lock battery...")
        val batteryResp = sendCommandWaitforResponse(keyBytes, token, 2, 1)
        Log.d("DropBluetooth", "Message response: $batteryResp")
        if (batteryResp["cmd"] != "0202")
            return mapOf("success" to false, "message" to "Unexpected response ${batteryResp["cmd"]}, expected 0202")
        // The lock status comes from the 050f reply and both battery values come from the 0202
        // reply. Any key missing there becomes a null value.
        return mapOf(
            "success" to true, 
            "lock_status" to statusResp["lock_status"], 
            "lock_battery_percentage" to batteryResp["lock_bat_pcent"],
            "bike_battery_voltage" to batteryResp["bike_bat_volt"]
        )
    }

    /**
     * Returns a message string instead of a map. Only an 0502 reply counts as success, and its
     * other fields are not examined.
     */
    suspend fun unlock(keyHex: String): String {
        Log.d("DropBluetooth", "LianluLockDevice.unlock")
        val keyBytes = keyHex.hexToBytes()

        Log.d("DropBluetooth", "get token...")
        val tokenResp = sendCommandWaitforResponse(keyBytes, 0, 6, 1)
        Log.d("DropBluetooth", "Message response: $tokenResp")
        if (tokenResp["cmd"] != "0602") return "Error in respond token"

        val token = tokenResp["bleToken"] as? Int ?: return "Invalid token"

        Log.d("DropBluetooth", "Request unlock...")
        val unlockResp  = sendCommandWaitforResponse(keyBytes,  token,  5, 1)
        Log.d("DropBluetooth", "Message response: $unlockResp")
        if (unlockResp["cmd"] != "0502") return "Unrecognized unlock response"
        return "Unlock success"
    }


    /**
     * Uses the same status exchange as checkStatus. Any lock_status other than "open", including a
     * missing one, yields "Locked".
     */
    suspend fun isLocked(keyHex: String): String {
        val keyBytes = keyHex.hexToBytes()
        val tokenResp      = sendCommandWaitforResponse(keyBytes, 0, 6, 1)
        if (tokenResp["cmd"] != "0602") return "Error in respond token"
        val token = tokenResp["bleToken"] as? Int ?: return "Invalid token"
        val statusResp   = sendCommandWaitforResponse(keyBytes,  token, 5, 14)
        if (statusResp["cmd"] != "050f") return "Unrecognized check status response, expected 050f"
        if (statusResp["lock_status"] == "open") return "Unlocked"
        return "Locked"
    }

    /**
     * The service, notify and write UUIDs share the standard Bluetooth base UUID and differ only
     * in their 16-bit part.
     */
    override val serviceUuid: UUID = UUID.fromString("00001834-0000-1000-8000-00805f9b34fb")
    override val notifyUuid: UUID = UUID.fromString("00001835-0000-1000-8000-00805f9b34fb")
    override val writeUuid: UUID = UUID.fromString("00001836-0000-1000-8000-00805f9b34fb")
}
