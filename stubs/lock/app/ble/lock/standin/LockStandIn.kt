// Stand-in for a BLE lock (a device, not rebuilt here). On Robolectric's Bluetooth shadows it plays
// one lock of a given kind, address and key: it connects, offers its kind's service, answers each
// write as its kind's protocol says (AES for lianlu, tongyong and sobele, 0xFE frames for the
// others), keeps its state, advertises its name in LE scans and answers the pairing text commands.
// The phone's Bluetooth must be on (ShadowBluetoothAdapter.setEnabled) before putInRange.
package app.ble.lock.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.Random
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.Shadows.shadowOf

class LockStandIn(val kind: String, val address: String, keyHex: String? = null, val rssi: Int = -60) {
    var locked = true
    var battery = 87
    var voltage = 3950
    var imei = "866123456789012"
    var iccid = "89860012345678901234"

    private val key = keyHex?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
    private val random = Random()
    private var token: Int? = null
    private var issuedKey: Byte? = null

    private val uuids: List<UUID> = when (kind) {
        "lianlu", "tongyong" -> listOf("00001834-0000-1000-8000-00805f9b34fb", "00001836-0000-1000-8000-00805f9b34fb", "00001835-0000-1000-8000-00805f9b34fb")
        "sobele", "omni3g" -> listOf("0000fee9-0000-1000-8000-00805f9b34fb", "000036f9-0000-1000-8000-00805f9b34fb", "000036fa-0000-1000-8000-00805f9b34fb")
        "dlkho3", "dlkuo4", "dlkho5", "dlkuo6" -> listOf("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        "sentinel" -> listOf("d329548a-84e0-4edf-88a2-e6becf9d4bd9", "d329548a-84e0-4edf-88a2-e6becf9d4bd9", "e7f51815-0f55-411f-9d40-d3f9afddce0a")
        else -> throw IllegalArgumentException("Unknown lock kind $kind")
    }.map(UUID::fromString)

    /** Answers connections to its address and shows up in the LE scans that start from now on. */
    fun putInRange() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { gatt -> attach(gatt) }
        val name = kind.uppercase().toByteArray()
        val advertisement = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos())
        )
    }

    private fun attach(gatt: BluetoothGatt) {
        val service = BluetoothGattService(uuids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(uuids[1], BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(uuids[2], BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val shadow = Shadow.extract<ShadowLockGatt>(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.attach(this, gatt, notify)
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }

    /** The notifications, of at most 20 bytes each, that answer one write. */
    fun answer(value: ByteArray): List<ByteArray> {
        if (value.isNotEmpty() && value[0] == '$'.code.toByte() && (key == null || value.size != 16)) {
            val text = pairingText(String(value, Charsets.UTF_8)).toByteArray()
            return (text.indices step 20).map { text.copyOfRange(it, minOf(it + 20, text.size)) }
        }
        return listOfNotNull(
            when (kind) {
                "lianlu", "tongyong" -> answerCipher(aes(Cipher.DECRYPT_MODE, value))?.let { aes(Cipher.ENCRYPT_MODE, it.copyOf(16)) }
                "sobele" -> answerProtocol(aes(Cipher.DECRYPT_MODE, value))?.let { aes(Cipher.ENCRYPT_MODE, it.copyOf(16)) }
                else -> answerPacket(value)
            }
        )
    }

    private fun pairingText(command: String): String = when {
        command.startsWith("\$get_sys_param") ->
            "[SYS 4]device_id:$imei\r\n[SYS 5]ICCID:$iccid\r\n[SYS 6]"
        command.startsWith("\$getid") -> "bicycle id:$imei\r\n"
        command.startsWith("\$getsimid") -> "sim id:$iccid\r\n"
        else -> "${command.trim()}: unknown command\r\n"
    }

    // Main command, sub command, payload length, payload; the token follows payloads of 4 bytes or more.
    private fun answerCipher(p: ByteArray): ByteArray? {
        val length = p[2].toInt()
        val tokenOk = length < 4 || (token != null && ByteBuffer.wrap(p, length + 3, 4).int == token)
        return when (p[0].toInt() to p[1].toInt()) {
            6 to 1 -> byteArrayOf(6, 2, 4) + newToken()
            5 to 1 -> { if (tokenOk) locked = false; byteArrayOf(5, 2, 1, status(tokenOk)) }
            5 to 0x0E -> byteArrayOf(5, 0x0F, 1, if (locked) 1 else 0)
            5 to 0x0C -> byteArrayOf(5, 0x0D, 1, status(tokenOk))
            5 to 0x20 -> byteArrayOf(5, 0x20, 1, status(tokenOk))
            2 to 1 -> byteArrayOf(2, 2, 3) + short(voltage) + battery.toByte()
            else -> null
        }
    }

    // Command, parameter, payload length, then the session token for every command but the first.
    private fun answerProtocol(p: ByteArray): ByteArray? {
        if (p[0].toInt() == 1 && p[1].toInt() == 1) return byteArrayOf(1, 2, 4) + newToken()
        if (token == null || p[2].toInt() != 4 || ByteBuffer.wrap(p, 3, 4).int != token) return byteArrayOf(1, 3, 1, 1)
        return when (p[0].toInt() to p[1].toInt()) {
            2 to 1 -> byteArrayOf(2, 2, 1, if (locked) 1 else 2)
            2 to 4 -> { locked = false; byteArrayOf(2, 5, 1, 0) }
            4 to 1 -> byteArrayOf(4, 2, 3) + short(voltage) + battery.toByte()
            else -> null
        }
    }

    // 0xFE, header byte h, password, command, length, payload, CRC-16 high byte first; the fields
    // after the header byte are masked with h - 50.
    private fun answerPacket(v: ByteArray): ByteArray? {
        if (v.size < 7 || v[0] != 0xFE.toByte()) return null
        val mask = (v[1] - 50) and 0xFF
        val length = (v[4].toInt() xor mask) and 0xFF
        if (v.size != length + 7 || crc16(v, length + 5) != ((v[length + 5].toInt() and 0xFF) shl 8 or (v[length + 6].toInt() and 0xFF))) return null
        val command = (v[3].toInt() xor mask) and 0xFF
        val data = ByteArray(length) { (v[it + 5].toInt() xor mask).toByte() }
        if (command == 0x11) return frame(0x11, byteArrayOf(random.nextInt(256).toByte().also { issuedKey = it }))
        if ((v[2].toInt() xor mask).toByte() != issuedKey) return null
        return when (command) {
            0x15 -> { locked = false; frame(0x15, byteArrayOf(0) + data.copyOf(4) + ByteArray(4)) }
            // status, the time, voltage in 0.1 V, pending flag
            0x31 -> frame(0x31, byteArrayOf(if (locked) 1 else 0) + ByteBuffer.allocate(4).putInt((System.currentTimeMillis() / 1000).toInt()).array() + byteArrayOf((voltage / 100).toByte(), 1))
            0x91 -> frame(0x92, hex("0$imei") + hex(iccid))
            0x81 -> frame(0x81, byteArrayOf(data[0], if (data[0] in 1..3) 0 else 1))
            else -> null
        }
    }

    private fun frame(command: Int, data: ByteArray): ByteArray {
        val header = random.nextInt(256)
        val mask = (header - 50) and 0xFF
        val body = byteArrayOf(0xFE.toByte(), header.toByte(), 0, (command xor mask).toByte(), (data.size xor mask).toByte()) +
            ByteArray(data.size) { (data[it].toInt() xor mask).toByte() }
        val crc = crc16(body, body.size)
        return body + byteArrayOf((crc shr 8).toByte(), crc.toByte())
    }

    // CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF.
    private fun crc16(bytes: ByteArray, length: Int): Int {
        var crc = 0xFFFF
        for (i in 0 until length) {
            crc = crc xor (bytes[i].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        return crc
    }

    private fun aes(mode: Int, bytes: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, SecretKeySpec(key, "AES")) }.doFinal(bytes)

    private fun newToken(): ByteArray = ByteBuffer.allocate(4).putInt(random.nextInt().also { token = it }).array()

    private fun status(ok: Boolean): Byte = if (ok) 0 else 1

    private fun short(value: Int): ByteArray = ByteBuffer.allocate(2).putShort(value.toShort()).array()

    private fun hex(digits: String): ByteArray = digits.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

/** Sees every write to a lock's GATT and delivers the lock's answers as notifications. */
@Implements(BluetoothGatt::class)
class ShadowLockGatt : ShadowBluetoothGatt() {
    private var lock: LockStandIn? = null
    private lateinit var gatt: BluetoothGatt
    private lateinit var notify: BluetoothGattCharacteristic

    fun attach(lock: LockStandIn, gatt: BluetoothGatt, notify: BluetoothGattCharacteristic) {
        this.lock = lock
        this.gatt = gatt
        this.notify = notify
    }

    @Suppress("DEPRECATION")
    override fun writeIncomingCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val written = super.writeIncomingCharacteristic(characteristic)
        // Besides ShadowBluetoothGatt's own handling of the write, whose result is returned
        // unchanged, the written value goes to the attached lock; before attach no answer is sent.
        val answers = lock?.answer(characteristic.value) ?: return written
        val main = Handler(Looper.getMainLooper())
        // Each answer is posted to the main looper as onCharacteristicChanged on the notify
        // characteristic, so nothing arrives until that looper runs, and a reply of several
        // 20-byte pieces arrives in order.
        for (chunk in answers) main.post {
            notify.value = chunk
            gattCallback.onCharacteristicChanged(gatt, notify, chunk)
        }
        return written
    }
}
