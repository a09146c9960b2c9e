/*
 * Drives a text-command session with a lock over GATT on top of BasicLockDevice. initSession
 * chooses a service, write and notify UUID triple from the device type and hands it to discover.
 * sendCommand writes a UTF-8 command, then concatenates notification chunks until a reply for that
 * command prefix looks complete or 10 seconds pass. It then cuts identifiers out of the text. It
 * depends on gatt, writeCharacteristic and notifications being set up, so a session must be
 * discovered before commands are sent.
 */
package app.ble.lock

import android.util.Log
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull

class PairingLockDevice : BasicLockDevice() {
    /**
     * These defaults equal the UUIDs used by initSession's else branch.
     */
    override val serviceUuid: UUID = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb")
    override val writeUuid: UUID = UUID.fromString("000036f9-0000-1000-8000-00805f9b34fb")
    override val notifyUuid: UUID = UUID.fromString("000036fa-0000-1000-8000-00805f9b34fb")

    /**
     * Returns whatever discover returns for the triple chosen by type. Unlisted types use the
     * default UUIDs.
     */
    suspend fun initSession(): Map<String, Any?> {
        return when (type) {
            "dlkho3", "dlkuo4", "dlkho5", "dlkuo6" -> discover(
                UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
                UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
            )
            "sentinel" -> discover(
                UUID.fromString("d329548a-84e0-4edf-88a2-e6becf9d4bd9"),
                UUID.fromString("d329548a-84e0-4edf-88a2-e6becf9d4bd9"),
                UUID.fromString("e7f51815-0f55-411f-9d40-d3f9afddce0a")
            )
            else -> discover(
                UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("000036f9-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("000036fa-0000-1000-8000-00805f9b34fb")
            )
        }
    }

    /**
     * Returns either {"Error"} or {"success"=true} plus the parsed fields. Replies are matched by
     * command prefix, not by exact command.
     */
    suspend fun sendCommand(cmd: String): Map<String, Any?> {
        Log.d("DropBluetooth", "Setup query... " + cmd)

        writeCharacteristic?.value = cmd.toByteArray(Charsets.UTF_8)
        var ok = this.gatt?.writeCharacteristic(writeCharacteristic!!)
        Log.d("DropBluetooth", "Write success: " + ok)

        var memo = ""
        // On timeout withTimeoutOrNull yields null, and the elvis returns the error map.
        withTimeoutOrNull(10000) {
            // keep reading notifications until the expected response is complete
            while (notifications.receive()?.let {
                    // Chunks are appended in arrival order. If receive returns null, the let
                    // yields null, which is not true, so the loop keeps waiting.
                    memo += String(it)

                    // A reply is complete when: for $get_sys_param, "[SYS 6]" has arrived; for
                    // $getid and $getsimid, their label is followed by CRLF; otherwise a CRLF
                    // appears at index 2 or later.
                    if (cmd.startsWith("\$get_sys_param")) {
                        memo.indexOf("[SYS 6]") >= 0
                    } else if (cmd.startsWith("\$getid")) {
                        memo.indexOf("bicycle id:") >= 0 && (memo.indexOf("\r\n", memo.indexOf("bicycle id:")) > 0)
                    } else if (cmd.startsWith("\$getsimid")) {
                        memo.indexOf("sim id:") >= 0 && (memo.indexOf("\r\n", memo.indexOf("sim id:")) > 0)
                    } else (memo.indexOf("\r\n", 2) > 0)
                } != true
            ) {
                Log.d("DropBluetooth", "memo size: " + memo.length)
            }
        } ?: return mapOf("Error" to "failed to get expected response")

        // Re-checks completion. For $getid and $getsimid only the generic CRLF test applies here.
        if (
            ((cmd.startsWith("\$get_sys_param") && memo.indexOf("[SYS 6]") < 0
                    ) || (!cmd.startsWith("\$get_sys_param") && memo.indexOf(
                "\r\n",
                2
            ) <= 0))
        ) {
            return mapOf("Error" to "failed to get expected response")
        }

        Log.d("DropBluetooth", "Command response " + memo)
        if (cmd.startsWith("\$get_sys_param")) {
            // 17 is the length of "[SYS 4]device_id:", so the substring starts right after the
            // marker.
            var p = memo.indexOf("[SYS 4]device_id:")
            memo = memo.substring(p + 17)
            p = memo.indexOf("\r\n")
            val imei = memo.substring(0, p)

            // The search runs on the already-shortened memo, so the "[SYS 5]" line must come after
            // "[SYS 4]".
            p = memo.indexOf("[SYS 5]ICCID:")
            memo = memo.substring(p)
            p = memo.indexOf("\r\n")
            val iccid = memo.substring("[SYS 5]ICCID:".length, p)
            return mapOf("success" to true, "imei" to imei, "iccid" to iccid)
        } else if (cmd.startsWith("\$getid")) {
            // 11 skips "bicycle id:". The value ends at the next CRLF, so "bicycle id:AB12\r\n"
            // yields "AB12".
            var p = memo.indexOf("bicycle id:")
            memo = memo.substring(p + 11)
            p = memo.indexOf("\r\n")
            val imei = memo.substring(0, p)
            return mapOf("success" to true, "imei" to imei)
        } else if (cmd.startsWith("\$getsimid")) {
            // 7 is the length of "sim id:".
            var p = memo.indexOf("sim id:")
            memo = memo.substring(p + 7)
            p = memo.indexOf("\r\n")
            val iccid = memo.substring(0, p)
            return mapOf("success" to true, "iccid" to iccid)
        } else {
            // Other commands return the whole accumulated text unparsed.
            return mapOf("success" to true, "Response" to memo)
        }
    }
}
