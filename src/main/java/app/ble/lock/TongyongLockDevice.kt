/*
 * Gives the Lianlu lock two more commands, reset (action 0x0C, expected reply 050d) and beep
 * (action 0x20, expected reply 0520), both run through one private helper that reports every
 * outcome as a readable string.
 */
package app.ble.lock

import android.util.Log
import app.ble.lock.BleHelper.hexToBytes

/** Lianlu's protocol and service, with the reset and beep commands. */
class TongyongLockDevice : LianluLockDevice() {
    suspend fun reset(keyHex: String): String = command(keyHex, 0x0C, "050d", "Reset")

    suspend fun beep(keyHex: String): String = command(keyHex, 0x20, "0520", "Beep")

    /** Token exchange, then command 5 with the given action, as unlock does. */
    private suspend fun command(keyHex: String, action: Byte, reply: String, name: String): String {
        val keyBytes = keyHex.hexToBytes()
        // Token request: token 0, command 6, action 1. A good reply has cmd 0602 and an Int
        // bleToken; anything else ends the exchange with an error string rather than an exception.
        val tokenResp = sendCommandWaitforResponse(keyBytes, 0, 6, 1)
        if (tokenResp["cmd"] != "0602") return "Error in respond token"
        val token = tokenResp["bleToken"] as? Int ?: return "Invalid token"
        Log.d("DropBluetooth", "Request ${name.lowercase()}...")
        val resp = sendCommandWaitforResponse(keyBytes, token, 5, action)
        Log.d("DropBluetooth", "Message response: $resp")
        if (resp["cmd"] != reply) return "Unrecognized ${name.lowercase()} response"
        return "$name success"
    }
}
