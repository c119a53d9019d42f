/*
 * Tests the Code With Me networking helpers through four separate cases: filtering configured STUN
 * and TURN servers, TURN channel-data framing, encoding a send indication with ice4j, and routing
 * datagrams by source address in DatagramSocketWrapper. Only the last case opens real loopback
 * sockets, and it ties all three of its sockets to one lifetime so that ending the lifetime shuts
 * them down.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.codeWithMe.config.StunTurnServer
import com.jetbrains.rd.platform.codeWithMe.network.turn.channel.TurnChannelPacketUtils
import com.jetbrains.rd.platform.codeWithMe.network.turn.message.indication.SendIndication
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.DataAttribute
import org.ice4j.attribute.XorPeerAddressAttribute
import org.ice4j.message.Message
import org.ice4j.stack.StunStack
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class NetworkTest {
  @Test
  fun `stun and turn servers are filtered by credentials, scheme and transport`() {
    val servers = listOf(
      StunTurnServer("stun:stun.example.org"),
      StunTurnServer("stun:192.0.2.1:3479?transport=udp"),
      StunTurnServer("stun:stun.example.org?transport=tcp"),
      StunTurnServer("stuns:secure.example.org:5349"),
      StunTurnServer("stun:with-credentials.example.org", "user", "secret"),
      StunTurnServer("turn:nouser.example.org"),
      StunTurnServer("turn:relay.example.org:3478?transport=udp", "user", "secret"),
      StunTurnServer("turns:[2001:db8::1]", "user", "secret"),
      StunTurnServer("turn:tcp.example.org?transport=tcp", "user", "secret"),
      StunTurnServer("turn:half.example.org", "user", null),
      StunTurnServer("stun:stun.example.org:99999"),
      StunTurnServer("http://not-a-stun-url", "user", "secret"),
    )

    // A simple STUN server must use stun or stuns, have no credentials, have no transport or udp,
    // and have a port in range; 3478 is filled in when no port is given, so
    // "stun:stun.example.org" becomes stun.example.org:3478, while the tcp, credentialed and 99999
    // entries are dropped.
    assertEquals(listOf("stun.example.org:3478", "192.0.2.1:3479", "secure.example.org:5349"),
                 CwmStunUtil.filterSimpleStunServers(servers).map { "${it.host}:${it.port}" })
    // A TURN server needs a turn or turns scheme, both a user and a password, and a transport
    // other than tcp; url() returns the configured string unchanged.
    assertEquals(listOf("turn:relay.example.org:3478?transport=udp", "turns:[2001:db8::1]"),
                 CwmStunUtil.filterTurnServers(servers).map { it.url() })
  }

  @Test
  fun `channel data framing gives back the channel number and the data, without trailing padding`() {
    val data = byteArrayOf(1, 2, 3, -1, 0, 127)
    // The packet is a 4-byte header followed by the 6 data bytes, so its size of 10 shows that
    // formatPacket adds no padding to reach a multiple of 4.
    val packet = TurnChannelPacketUtils.formatPacket(0x4abc.toChar(), data)
    assertEquals(4 + data.size, packet.size)
    assertEquals(0x4abc.toChar(), TurnChannelPacketUtils.getChannelNumberFromPacket(packet))
    // The two extra zero bytes act as padding, so getDataFromPacket has to cut the data to the
    // length in the header instead of taking the rest of the packet.
    assertArrayEquals(data, TurnChannelPacketUtils.getDataFromPacket(packet + byteArrayOf(0, 0)))
  }

  @Test
  fun `a send indication carries the peer address and the data`() {
    val peer = TransportAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), 5000), Transport.UDP)
    val packet = SendIndication(peer, "hello".toByteArray()).create().encode(StunStack())
    val message = Message.decode(packet, 0, packet.size)
    assertEquals(Message.SEND_INDICATION, message.messageType)
    // XOR-PEER-ADDRESS is XORed with the transaction ID, so it can only be decoded with the ID of
    // the same message.
    assertEquals(peer, (message.getAttribute(Attribute.XOR_PEER_ADDRESS) as XorPeerAddressAttribute).getAddress(message.transactionID))
    assertEquals("hello", String((message.getAttribute(Attribute.DATA) as DataAttribute).data))
  }

  @Test
  fun `datagrams go to the handler of their source address, else to the remaining advisers, until the lifetime ends`() {
    val lifetime = LifetimeDefinition()
    val (receiver, known, other) = List(3) { DatagramSocketWrapper(lifetime) }
    // The port is used with the loopback address so the target can be reached even when the socket
    // is bound to a wildcard address.
    fun loopback(wrapper: DatagramSocketWrapper) = InetSocketAddress(InetAddress.getLoopbackAddress(), wrapper.localAddress!!.port)
    val received = LinkedBlockingQueue<String>()
    receiver.adviseOnSpecificAddressPackets(lifetime, loopback(known)) { received += "known " + String(it) }
    // This handler gets datagrams from addresses that have no specific handler, and it records
    // whether the sender's port is the port of other.
    receiver.adviseOnRemainingPackets(lifetime) { address, data -> received += "${address.port == loopback(other).port} " + String(data) }

    known.send("a".toByteArray(), loopback(receiver))
    // poll waits at most 5 seconds, so a lost datagram fails the test and does not hang it.
    assertEquals("known a", received.poll(5, TimeUnit.SECONDS))
    other.send("b".toByteArray(), loopback(receiver))
    assertEquals("true b", received.poll(5, TimeUnit.SECONDS))

    // The target address is taken while the receiver is still open, before its lifetime ends.
    val receiverAddress = loopback(receiver)
    lifetime.terminate()
    // Ending the lifetime shut down every wrapper created with it, so sending from known now
    // throws.
    assertThrows<SocketException> { known.send("c".toByteArray(), receiverAddress) }
  }
}
