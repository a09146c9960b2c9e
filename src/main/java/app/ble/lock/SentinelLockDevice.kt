/*
 * Sentinel lock on the shared key-then-command flow with the default PacketCodec and its own
 * UUIDs. It adds control types 2 and 3 next to the base class's reset, type 1.
 */
package app.ble.lock

import java.util.UUID

/** Sentinel lock: the 0xFE flow with PacketCodec, on its own service, with cable unlock and beep. */
class SentinelLockDevice : BleLockDevice() {
    override val serviceUuid: UUID = UUID.fromString("d329548a-84e0-4edf-88a2-e6becf9d4bd9")
    override val writeUuid: UUID = UUID.fromString("d329548a-84e0-4edf-88a2-e6becf9d4bd9")
    override val notifyUuid: UUID = UUID.fromString("e7f51815-0f55-411f-9d40-d3f9afddce0a")

    suspend fun unlockCable(): String = control(2, "Unlock cable")

    suspend fun beep(): String = control(3, "Beep")
}
