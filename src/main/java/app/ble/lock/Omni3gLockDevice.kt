/*
 * Uses the same fee9 service and 36f9/36fa characteristics as SobeleLockDevice, but runs the
 * key-then-command flow of BleLockDevice through BlePacketCodec2.
 */
package app.ble.lock

import java.util.UUID

/** Omni3g lock: the 0xFE flow with BlePacketCodec2, on the fee9 service. */
class Omni3gLockDevice : BleLockDevice(BlePacketCodec2::encodePacket, BlePacketCodec2::decodeResponse) {
    override val serviceUuid: UUID = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb")
    override val writeUuid: UUID = UUID.fromString("000036f9-0000-1000-8000-00805f9b34fb")
    override val notifyUuid: UUID = UUID.fromString("000036fa-0000-1000-8000-00805f9b34fb")
}
