/*
 * Writes and reads that framing in big-endian order, with both header fields taken as 16-bit
 * values.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.channel

// TURN ChannelData framing: 2 bytes channel number, 2 bytes data length, then the data
object TurnChannelPacketUtils {
  fun formatPacket(channelNumber: Char, data: ByteArray): ByteArray {
    val packet = ByteArray(4 + data.size)
    packet[0] = (channelNumber.code ushr 8).toByte()
    packet[1] = channelNumber.code.toByte()
    packet[2] = (data.size ushr 8).toByte()
    // Channel 0x4001 carrying 5 bytes gives the header 40 01 00 05.
    packet[3] = data.size.toByte()
    data.copyInto(packet, 4)
    return packet
  }

  fun getChannelNumberFromPacket(packet: ByteArray): Char = readChar(packet, 0)

  /**
   * Copies only the declared number of bytes after the 4-byte header, so any trailing bytes are
   * ignored.
   */
  fun getDataFromPacket(packet: ByteArray): ByteArray = packet.copyOfRange(4, 4 + readChar(packet, 2).code)

  /**
   * and 0xff undoes sign extension, so a byte of 0x80 counts as 128, not -128.
   */
  private fun readChar(packet: ByteArray, at: Int): Char = ((packet[at].toInt() and 0xff shl 8) or (packet[at + 1].toInt() and 0xff)).toChar()
}
