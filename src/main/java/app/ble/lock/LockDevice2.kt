package app.ble.lock

/** Dlkuo6 lock: as Dlkuo4. */
class LockDevice2 : BleLockDevice(BlePacketCodec::encodePacket, BlePacketCodec::parseResponse)
