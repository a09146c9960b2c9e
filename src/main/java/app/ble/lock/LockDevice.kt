package app.ble.lock

/** Dlkuo4 lock: the 0xFE flow with BlePacketCodec. */
class LockDevice : BleLockDevice(BlePacketCodec::encodePacket, BlePacketCodec::parseResponse)
