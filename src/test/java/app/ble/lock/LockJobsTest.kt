/*
 * Robolectric tests that run each lock kind's jobs end to end over the bluetooth method channel,
 * with a LockStandIn answering on the shadowed Bluetooth stack. call sends a method through Dart
 * and keeps only the answer's value. putInRange turns Bluetooth on first, since LockStandIn needs
 * it on before it can be put in range. unlock runs the opening steps every kind shares. Kinds that
 * take a key pass the same hex key to each call that needs one.
 */
package app.ble.lock

import android.os.SystemClock
import app.ble.lock.standin.LockStandIn
import com.example.butterfly.Dart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lock jobs through MainActivity's bluetooth_method_channel, each with a lock stand-in in range. */
@RunWith(RobolectricTestRunner::class)
class LockJobsTest {
    private val dart = Dart()

    private fun call(method: String, argument: Any? = null) = dart.call(CHANNEL, method, argument).value

    private fun putInRange(kind: String, key: String? = null, address: String = ADDRESS) =
        LockStandIn(kind, address, key).also { dart.bluetoothOn(); it.putInRange() }

    /** Init, connect, locked state, unlock, locked state again: the steps every lock job begins with. */
    private fun unlock(kind: String, key: String? = null): LockStandIn {
        val lock = putInRange(kind, key)
        assertEquals(true, call("${kind}Init"))
        assertEquals(true, call("${kind}Connect", ADDRESS))
        assertEquals("Locked", call("${kind}IsLocked", key))
        assertEquals("Unlock success", call("${kind}Unlock", key))
        assertFalse(lock.locked)
        assertEquals("Unlocked", call("${kind}IsLocked", key))
        return lock
    }

    @Test
    fun tongyong() {
        unlock("tongyong", KEY)
        // Comparing toString checks the order of the entries as well as their values, which map
        // equality would not; 87 and 3950 are LockStandIn's default battery and voltage.
        assertEquals("{success=true, lock_status=open, lock_battery_percentage=87, bike_battery_voltage=3950}", call("tongyongCheckStatus", KEY).toString())
        assertEquals("Reset success", call("tongyongReset", KEY))
        assertEquals("Beep success", call("tongyongBeep", KEY))
        assertEquals(true, call("tongyongDisconnect"))
    }

    @Test
    fun sobeleAndItsPairingConnect() {
        unlock("sobele", KEY)
        // Sobele reports the same 3950 divided by 1000.
        assertEquals("{success=true, lock_status=open, lock_battery_percentage=87, lock_battery_voltage=3.95}", call("sobeleCheckStatus", KEY).toString())
        assertEquals(true, call("sobeleDisconnect"))
        assertEquals(mapOf("success" to true, "address" to ADDRESS, "type" to "sobele"), call("pairingSobeleConnect"))
    }

    @Test
    fun lianlu() {
        unlock("lianlu", KEY)
        assertEquals("{success=true, lock_status=open, lock_battery_percentage=87, bike_battery_voltage=3950}", call("lianluCheckStatus", KEY).toString())
        assertEquals(true, call("lianluDisconnect"))
    }

    @Test
    fun omni3g() {
        unlock("omni3g")
        // LockStandIn sends 3950 / 100 = 39, in the 0.1 V steps of its 0xFE frames.
        assertEquals("{success=true, lock_status=open, lock_bat_volt=39, pending_data=false}", call("omni3gCheckStatus").toString())
        assertEquals(true, call("omni3gDisconnect"))
    }

    /** Check status, the IMEI and ICCID, and disconnect, which the four dlk kinds share. */
    private fun statusAndImei(kind: String) {
        assertEquals("{success=true, lock_status=open, lock_bat_volt=39, pending_data=false}", call("${kind}CheckStatus").toString())
        // LockStandIn sends its 15-digit IMEI with a leading 0 to fill 8 bytes, so the frame kinds
        // report 16 digits while the pairing text commands report 15.
        assertEquals(mapOf("success" to true, "imei" to "0866123456789012", "iccid" to "89860012345678901234"), call("${kind}GetImei"))
        assertEquals(true, call("${kind}Disconnect"))
    }

    @Test
    fun dlkho3() {
        unlock("dlkho3")
        assertEquals("Reset success", call("dlkho3Reset"))
        statusAndImei("dlkho3")
    }

    @Test
    fun dlkuo4() {
        unlock("dlkuo4")
        statusAndImei("dlkuo4")
    }

    @Test
    fun dlkho5() {
        unlock("dlkho5")
        assertEquals("Reset success", call("dlkho5Reset"))
        statusAndImei("dlkho5")
    }

    @Test
    fun dlkuo6() {
        unlock("dlkuo6")
        statusAndImei("dlkuo6")
    }

    @Test
    fun sentinel() {
        unlock("sentinel")
        assertEquals("Unlock cable success", call("sentinelUnlockCable"))
        assertEquals("Beep success", call("sentinelBeep"))
        assertEquals("Reset success", call("sentinelReset"))
        assertEquals("{success=true, lock_status=open, lock_bat_volt=39, pending_data=false}", call("sentinelCheckStatus").toString())
        assertEquals(true, call("sentinelDisconnect"))
    }

    /** Scan, connect, discover the found kind's service, then the text commands, whose answers come in 20-byte pieces. */
    @Test
    fun pairing() {
        // pairingLockConnect finds the lock by scanning, so the lock only has to be in range and
        // no address is passed.
        putInRange("dlkuo6")
        assertEquals(true, call("pairingLockInit"))
        assertEquals(mapOf("success" to true, "address" to ADDRESS, "type" to "dlkuo6"), call("pairingLockConnect"))
        assertEquals(mapOf("success" to true), call("pairingLockDiscover"))
        // \$ in these Kotlin strings is a plain dollar sign, the prefix every text command needs.
        assertEquals(mapOf("success" to true, "imei" to "866123456789012"), call("pairingLockCommand", "\$getid"))
        assertEquals(mapOf("success" to true, "iccid" to "89860012345678901234"), call("pairingLockCommand", "\$getsimid"))
        assertEquals(mapOf("success" to true, "imei" to "866123456789012", "iccid" to "89860012345678901234"), call("pairingLockCommand", "\$get_sys_param"))
        // An unknown command still counts as success, with the lock's raw line under Response.
        assertEquals(mapOf("success" to true, "Response" to "\$reboot: unknown command\r\n"), call("pairingLockCommand", "\$reboot"))
        // Without its \$ the lock takes the text for no command and answers nothing.
        assertEquals(mapOf("Error" to "failed to get expected response"), call("pairingLockCommand", "getid"))
        assertEquals(true, call("pairingLockDisconnect"))
    }

    @Test
    fun pairingIdAfterAnEarlierLineWaitsForTheEndOfItsOwnLine() = runBlocking {
        val lock = PairingLockDevice()
        // trySend queues all three pieces before sendCommand reads them, so an unrelated OK line
        // comes first and the id is split across two notifications.
        for (piece in listOf("OK\r\n", "bicycle id:866123456", "789012\r\n")) lock.notifications.trySend(piece.toByteArray())
        assertEquals(mapOf("success" to true, "imei" to "866123456789012"), lock.sendCommand("\$getid"))
    }

    @Test
    fun pairingScanPicksTheStrongestLockAndFailsWithNone() {
        assertEquals(true, call("pairingLockInit"))
        dart.bluetoothOn()
        // Bluetooth is on but nothing is in range yet, so the scan ends empty.
        assertEquals(mapOf("success" to false, "message" to "No lock found"), call("pairingLockConnect"))
        LockStandIn("sentinel", "00:11:22:33:44:01", rssi = -80).putInRange()
        LockStandIn("dlkho5", "00:11:22:33:44:02", rssi = -40).putInRange()
        // Of -80 and -40 dBm the stronger signal is -40, so dlkho5 is picked over sentinel.
        assertEquals(mapOf("success" to true, "address" to "00:11:22:33:44:02", "type" to "dlkho5"), call("pairingLockConnect"))
    }

    @Test
    fun callsBeforeTheirInitAnswerNull() {
        putInRange("dlkho3")
        val reply = dart.call(CHANNEL, "dlkho3Connect", ADDRESS)
        // answered separates a call answered with null from one never answered at all.
        assertTrue(reply.answered)
        assertNull(reply.value)
    }

    @Test
    fun connectWhereNoLockAnswersGivesFalseAfterTheTimeout() {
        dart.bluetoothOn()
        assertEquals(true, call("dlkuo4Init"))
        // Nothing is in range, so the connect waits out the whole timeout, measured on
        // Robolectric's SystemClock.
        val start = SystemClock.uptimeMillis()
        assertEquals(false, call("dlkuo4Connect", ADDRESS))
        assertTrue(SystemClock.uptimeMillis() - start >= BasicLockDevice.CONNECT_TIMEOUT_MS)
    }

    companion object {
        const val CHANNEL = "com.dropmobility/bluetooth_method_channel"
        const val ADDRESS = "00:11:22:33:44:55"
        /**
         * 32 hex digits, the 16 bytes an AES-128 key takes.
         */
        const val KEY = "3A60432A5C01211F291E0F4E0C132825"
    }
}
