package app.ble.lock

/** Dlkho5 lock: the 0xFE flow with LegacyPacketCodec. */
class Dlkho5LockDevice : BleLockDevice(LegacyPacketCodec::encodePacket, LegacyPacketCodec::parseResponse)
