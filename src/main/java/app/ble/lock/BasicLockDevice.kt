/*
 * Holds the GATT connection of one lock and turns Android's callback-driven GATT steps into
 * suspending calls. Each step (connect, service discovery, descriptor write) puts a fresh deferred
 * in step, starts the operation and waits, with a timeout, for the callback to complete it.
 * Discovery stores the write and notify characteristics, and subclasses then write commands
 * through gatt and read replies from notifications. Because step is a single field, only one GATT
 * step may be under way at a time.
 */
package app.ble.lock

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The GATT side that every lock shares: connecting, finding the lock's service with its write and
 * notify characteristics, scanning for a lock, and the notifications that carry its replies. The
 * calls run on the main thread, inside MainActivity's coroutines.
 */
@SuppressLint("MissingPermission")
abstract class BasicLockDevice {
    /**
     * Each lock type supplies these; connect and search look them up in the discovered services.
     */
    abstract val serviceUuid: UUID
    abstract val writeUuid: UUID
    abstract val notifyUuid: UUID

    /**
     * Non-null from a successful connectGatt until disconnect; subclasses write commands through
     * it.
     */
    var gatt: BluetoothGatt? = null
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    /** The value of each change of the notify characteristic, null for a change of any other. */
    val notifications = Channel<ByteArray?>(Channel.UNLIMITED)

    /** The kind of lock that search found: its advertised name, lower-cased. */
    var type: String? = null

    // The GATT step under way (connection, discovery, descriptor write); its callback completes it.
    private var step = CompletableDeferred<Boolean>()

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.d("DropBluetooth", "Connection state $newState, status $status")
            // A later state change, such as a disconnect, meets an already completed step, and
            // complete then has no effect.
            step.complete(newState == BluetoothProfile.STATE_CONNECTED)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            step.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            step.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        // Android 13 and later forward their three-argument form to this one.
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val isNotify = characteristic.uuid == notifyCharacteristic?.uuid
            // The copy keeps the queued bytes apart from the characteristic's own value, which the
            // next notification replaces.
            notifications.trySend(if (isNotify) characteristic.value?.copyOf() else null)
        }
    }

    private suspend fun runStep(timeoutMs: Long, start: () -> Boolean): Boolean {
        step = CompletableDeferred()
        // If start returns false the wait is skipped. A timeout gives null, which also counts as
        // failure.
        return start() && withTimeoutOrNull(timeoutMs) { step.await() } == true
    }

    private suspend fun open(address: String): Boolean {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        // With autoConnect false, the connection is attempted once directly. A null gatt, or no
        // connected state within 10 s, falls through to disconnect.
        if (runStep(CONNECT_TIMEOUT_MS) { gatt = device.connectGatt(null, false, callback); gatt != null }) return true
        disconnect()
        return false
    }

    /**
     * True only when the link opens and the service and both characteristics are found, with
     * notifications on.
     */
    suspend fun connect(address: String): Boolean =
        open(address) && discover(serviceUuid, writeUuid, notifyUuid)["success"] == true

    @Suppress("DEPRECATION")
    suspend fun discover(service: UUID, write: UUID, notify: UUID): Map<String, Any?> {
        val gatt = gatt ?: return failure("Not connected")
        if (!runStep(GATT_TIMEOUT_MS) { gatt.discoverServices() }) return failure("Service discovery failed")
        val lockService = gatt.getService(service) ?: return failure("Service $service not found")
        val writeChar = lockService.getCharacteristic(write) ?: return failure("Characteristic $write not found")
        val notifyChar = lockService.getCharacteristic(notify) ?: return failure("Characteristic $notify not found")
        // This only turns on local delivery; the lock starts sending once its CCCD descriptor is
        // written below.
        if (!gatt.setCharacteristicNotification(notifyChar, true)) return failure("Notifications of $notify refused")
        val cccd = notifyChar.getDescriptor(CCCD_UUID)
        // A characteristic without the descriptor is used as it is, with only local delivery
        // enabled.
        if (cccd != null) {
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!runStep(GATT_TIMEOUT_MS) { gatt.writeDescriptor(cccd) }) return failure("Notifications of $notify not enabled")
        }
        writeCharacteristic = writeChar
        notifyCharacteristic = notifyChar
        return mapOf("success" to true)
    }

    /** Scans for locks, connects to the strongest one seen and tries this device's own service. */
    suspend fun search(): Map<String, Any?> {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        val seen = HashMap<String, ScanResult>()
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Only results whose scan record carries a name are kept, one per address, and a
                // later result replaces an earlier one.
                if (result.scanRecord?.deviceName != null) seen[result.device.address] = result
            }
        }
        scanner.startScan(scanCallback)
        // Scans for a fixed 3 s. delay suspends rather than blocks, so the main thread keeps
        // handling scan callbacks.
        delay(SCAN_MS)
        scanner.stopScan(scanCallback)
        // Picks the strongest signal: an RSSI of -48 beats -70.
        val lock = seen.values.maxByOrNull { it.rssi } ?: return failure("No lock found")
        val address = lock.device.address
        // The name is non-null because of the filter in onScanResult.
        type = lock.scanRecord!!.deviceName!!.lowercase()
        Log.d("DropBluetooth", "Found $type at $address, rssi ${lock.rssi}")
        if (!open(address)) return failure("Could not connect to $address")
        discover(serviceUuid, writeUuid, notifyUuid)
        return mapOf("success" to true, "address" to address, "type" to type)
    }

    fun disconnect(): Boolean {
        val gatt = gatt ?: return false
        // close after disconnect releases the client, and clearing gatt lets connect open a new
        // one.
        gatt.disconnect()
        gatt.close()
        this.gatt = null
        return true
    }

    private fun failure(message: String) = mapOf("success" to false, "message" to message)

    companion object {
        const val CONNECT_TIMEOUT_MS = 10_000L
        const val GATT_TIMEOUT_MS = 5_000L
        const val SCAN_MS = 3_000L
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
