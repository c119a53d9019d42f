/*
 * Carries UDP traffic to and from peers through a TURN server over one socket. Every outgoing
 * packet goes to the server address: data for a peer with a known channel is framed as channel
 * data, and data for any other peer is wrapped in a STUN Send indication. Incoming server packets
 * whose channel number is registered in peersByChannel go to the handler registered for that peer,
 * or to the remaining-packets signal if there is none; all other packets are decoded as STUN
 * messages and passed to handlers registered by message type. Log texts are stored encoded in the
 * companion and decoded on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.TurnPacketEvent
import com.jetbrains.rd.platform.codeWithMe.network.turn.channel.TurnChannelPacketUtils
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.ChannelInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.PermissionInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.message.indication.SendIndication
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import org.ice4j.StunException
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.stack.StunStack
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class TurnDatagramSocketWrapper(
  val lifetime: Lifetime,
  private val turnServerAddress: InetSocketAddress,
  private val stunStack: StunStack
) : IDatagramSocketWrapper {
  companion object {
    /**
     * Both arrays share slot numbers: encryptedStrings is filled once by the companion init, and
     * decryptedStrings caches each decoded result, so every slot index must stay below 30.
     */
    private val encryptedStrings = arrayOfNulls<String>(30)
    private val decryptedStrings = arrayOfNulls<String>(30)

    /**
     * There are 256 entries, indexed by the low byte of a stored string's first character;
     * decryptString subtracts the entry from both of its starting keys.
     */
    private val keyTable = intArrayOf(
      224, 31, 218, 16, 70, 251, 229, 103, 105, 217,
      33, 255, 97, 121, 81, 227, 237, 136, 128, 8,
      68, 56, 141, 112, 221, 3, 223, 120, 242, 15,
      216, 47, 139, 205, 73, 12, 222, 137, 238, 107,
      82, 196, 45, 85, 228, 246, 90, 83, 252, 100,
      162, 40, 54, 192, 211, 104, 212, 26, 92, 187,
      13, 202, 114, 110, 57, 72, 160, 183, 174, 234,
      66, 215, 239, 144, 22, 37, 178, 35, 150, 36,
      130, 151, 181, 69, 93, 7, 96, 133, 75, 254,
      145, 84, 5, 190, 154, 44, 109, 102, 180, 2,
      171, 176, 55, 165, 0, 230, 156, 179, 155, 193,
      240, 59, 126, 249, 189, 21, 175, 10, 123, 117,
      201, 241, 146, 29, 78, 147, 231, 185, 132, 208,
      253, 19, 157, 118, 52, 142, 159, 140, 233, 170,
      27, 149, 116, 226, 243, 61, 247, 51, 23, 38,
      28, 148, 191, 131, 60, 188, 1, 158, 166, 245,
      32, 232, 113, 184, 134, 213, 248, 169, 124, 4,
      161, 49, 42, 88, 167, 34, 143, 43, 101, 198,
      163, 80, 236, 203, 76, 153, 6, 182, 194, 129,
      177, 207, 98, 127, 209, 9, 50, 89, 14, 20,
      71, 200, 152, 87, 173, 62, 122, 220, 195, 67,
      172, 111, 48, 135, 138, 25, 210, 63, 225, 125,
      250, 219, 108, 41, 94, 95, 164, 106, 46, 86,
      214, 11, 58, 24, 65, 115, 199, 64, 119, 235,
      204, 197, 53, 244, 39, 77, 168, 79, 30, 99,
      74, 18, 91, 186, 206, 17
    )

    init {
      // Two packed blocks of length-prefixed, XOR-masked string segments
      val next = unpackStrings("", 8, 100, encryptedStrings, 0)
      unpackStrings("", 21, 28, encryptedStrings, next)
    }

    private val logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)

    // Splits a packed block into segments (each following one is prefixed by its length) and undoes the per-character mask
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      val segmentKey = intArrayOf(46, 34, 81, 111, 104, 95, 16)
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // The seven-entry key restarts at zero for each segment because j counts from the
          // segment's start.
          chars[j] = (chars[j].code xor (mask xor segmentKey[j % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        position += length
        if (position >= packed.length) break
        length = packed[position].code
        position++
      }
      return index
    }

    // Decodes one stored string on first use and caches the result
    private fun decryptString(id: Int, mixSeed: Int, key: Int): String {
      val slot = (id xor key xor 0xffffcafe.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = keyTable[chars[0].code and 0xff]
        val mixed = mixSeed xor key
        // Subtracting the table entry can go negative; for example, a low byte of 10 minus an
        // entry of 20 gives -10, which wraps to 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Each running key is rotated right by 3 within 8 bits and then mixed with the
            // character just decoded. Every character therefore depends on the earlier characters
            // in the same even or odd position.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  val socket: DatagramSocketWrapper = DatagramSocketWrapper(lifetime)

  /**
   * send reads this map to choose channel framing, while incoming channel data is resolved through
   * peersByChannel; the two maps are public and are filled outside this class.
   */
  val channelsByPeer = ConcurrentHashMap<InetSocketAddress, ChannelInfo>()
  val permissionsByPeer = ConcurrentHashMap<InetSocketAddress, PermissionInfo>()
  /**
   * Only one handler is kept per address: a later registration replaces an earlier one, and
   * removal on termination is by address alone.
   */
  private val advisesByPeer = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()

  val peersByChannel = ConcurrentHashMap<Char, ChannelInfo>()

  private val remainingPacketsAdvise = Signal<TurnPacketEvent>()

  /**
   * A concurrent multimap lets several handlers share one STUN message type.
   */
  private val messageEvents = MultiMap.createConcurrent<Char, (Message) -> Unit>()

  init {
    // toInt keeps only the low 32 bits of the literal.
    val key = 83033836756852L.toInt()
    logger.info(decryptString(765973902, -765967682, key) + turnServerAddress)

    // Only packets arriving from the server address reach turnServerPacketHandler, for as long as
    // this wrapper's lifetime lasts.
    socket.adviseOnSpecificAddressPackets(lifetime, turnServerAddress, ::turnServerPacketHandler)
  }

  /**
   * A packet goes to the peer's own handler if one is registered, and to the remaining-packets
   * signal otherwise, so no peer data is dropped silently.
   */
  fun dispatchDataFromPeer(peerAddress: InetSocketAddress, data: ByteArray) {
    val function = advisesByPeer[peerAddress]
    if (function != null) {
      function(data)
    } else {
      remainingPacketsAdvise.fire(TurnPacketEvent(peerAddress, data))
    }
  }

  override val localAddress: InetSocketAddress?
    get() = socket.localAddress

  override fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) =
    remainingPacketsAdvise.advise(adviseLifetime) { handler(it.address, it.data) }

  override fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // bracketIfAlive runs the opening only while the lifetime is alive and removes the handler
    // when that lifetime terminates.
    adviseLifetime.bracketIfAlive(
      opening = { advisesByPeer[address] = handler },
      terminationAction = { advisesByPeer.remove(address) })
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    val key = 23417272420168L.toInt()
    val channel = channelsByPeer[address]

    // Channel framing wins over the other two paths, so a peer with a channel never gets a Send
    // indication.
    if (channel != null) {
      if (logger.isTraceEnabled)
        logger.trace(decryptString(-1110733383, 1110719237, key) + channel.channelNumber.toHex() + decryptString(-1110733402, 1110729078, key) + address)
      socket.send(TurnChannelPacketUtils.formatPacket(channel.channelNumber, buffer), turnServerAddress)
    } else if (address == turnServerAddress) {
      if (logger.isTraceEnabled)
        logger.trace(decryptString(-1110733401, 1110728918, key) + address)
      socket.send(buffer, address)
    } else {
      if (logger.isTraceEnabled)
        logger.trace(decryptString(-1110733404, -1110734472, key) + address)
      val turnAddress = TransportAddress(address, Transport.UDP)
      val sendIndication = SendIndication(turnAddress, buffer)
      // The indication is encoded through the shared StunStack before it is sent to the server.
      val packet = sendIndication.create().encode(stunStack)
      socket.send(packet, turnServerAddress)
    }
  }

  private fun turnServerPacketHandler(packet: ByteArray) {
    val key = 121198595372654L.toInt()
    val channelNumber = TurnChannelPacketUtils.getChannelNumberFromPacket(packet)

    // A packet counts as channel data only when its extracted number is registered; anything else
    // is decoded as STUN.
    if (peersByChannel.containsKey(channelNumber)) {
      val channelInfo = peersByChannel.getValue(channelNumber)

      val data = TurnChannelPacketUtils.getDataFromPacket(packet)
      if (logger.isTraceEnabled)
        logger.trace(decryptString(1086766212, -1086774358, key) + channelInfo)

      dispatchDataFromPeer(channelInfo.peerAddress, data)
    }
    else {
      val message = try {
        Message.decode(packet, 0, packet.size)
      } catch (e: StunException) {
        // A packet that fails to decode is logged and dropped, and no handler sees it.
        logger.error(decryptString(1086766214, 1086768653, key), e)
        return
      }

      val events = messageEvents[message.messageType]
      if (logger.isDebugEnabled)
        logger.debug(decryptString(1086766216, -1086752004, key) + message.messageType.toHex() + decryptString(1086766217, 1086759765, key) + events.size, null)

      // Message types with no registered handler are logged as warnings and ignored.
      if (events.isEmpty()) {
        logger.warn(decryptString(1086766218, 1086782897, key) + message.messageType.toHex())
        return
      }

      // Every handler for the type receives the same Message instance.
      events.forEach { event -> event(message) }
    }
  }

  private fun adviseOnSpecificMessage(adviseLifetime: Lifetime, messageType: Char, handler: (Message) -> Unit) {
    adviseLifetime.bracketIfAlive(
      opening = { messageEvents.putValue(messageType, handler) },
      terminationAction = { messageEvents.remove(messageType, handler) })
  }

  /**
   * Each type is registered separately under the same lifetime, and all of them are removed when
   * that lifetime ends.
   */
  fun adviseOnSpecificMessages(adviseLifetime: Lifetime, messageTypes: Array<Char>, handler: (Message) -> Unit) {
    messageTypes.forEach { messageType -> adviseOnSpecificMessage(adviseLifetime, messageType, handler) }
  }

  private fun Char.toHex(): String {
    val key = 70932288882827L.toInt()
    // The char's code is converted to a Short before it is formatted with the decoded pattern.
    return String.format(decryptString(-904002962, 903988760, key), this.code.toShort())
  }
}
