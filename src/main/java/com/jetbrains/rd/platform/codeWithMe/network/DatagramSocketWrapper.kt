/*
 * Owns one DatagramSocket that is shared by a daemon receive thread and any caller of send. A
 * received packet takes one of two routes: the handler map keyed by source address, or the
 * remaining-packet signal. Per-address handlers live only as long as their advise lifetime, so
 * once that lifetime ends, packets from that address go back to the signal. Closing the socket
 * makes the blocked receive throw, which ends the thread.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

// A UDP socket on an ephemeral port; a receive loop hands each packet to the handler of its source address,
// else to the remaining-packet advisers. Closed when the lifetime ends.
class DatagramSocketWrapper(lifetime: Lifetime) : IDatagramSocketWrapper {
  companion object {
    private val logger = Logger.getInstance(DatagramSocketWrapper::class.java)
  }

  private val socket = DatagramSocket(0)
  /**
   * Holds at most one handler per address; a later advise for the same address replaces the
   * earlier handler.
   */
  private val advisesByAddress = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  private val remainingPacketsAdvise = Signal<TurnPacketEvent>()

  init {
    lifetime.onTermination { socket.close() }
    // The thread starts in the constructor, so packets are taken from the first moment; as a
    // daemon it does not keep the JVM running.
    thread(isDaemon = true, name = "UDP receive on ${socket.localPort}") { receiveLoop() }
  }

  override val localAddress: InetSocketAddress?
    get() = socket.localSocketAddress as InetSocketAddress?

  override fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) =
    remainingPacketsAdvise.advise(adviseLifetime) { handler(it.address, it.data) }

  override fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // Installs the handler for the advise lifetime and removes its entry when that lifetime ends.
    adviseLifetime.bracketIfAlive(
      opening = { advisesByAddress[address] = handler },
      terminationAction = { advisesByAddress.remove(address) })
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(buffer, buffer.size, address))
  }

  private fun receiveLoop() {
    // One 64 KiB buffer, enough for any UDP payload, is reused for every receive.
    val buffer = ByteArray(65536)
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      } catch (e: SocketException) {
        // A SocketException, which is what close causes, ends the loop.
        break
      }
      val address = packet.socketAddress as InetSocketAddress
      // The payload is copied out because the next receive overwrites the shared buffer.
      val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      try {
        val handler = advisesByAddress[address]
        if (handler != null) handler(data) else remainingPacketsAdvise.fire(TurnPacketEvent(address, data))
      } catch (e: Exception) {
        // A failing handler is only logged, so one bad packet does not stop the receive loop.
        logger.warn("Handler of a packet from $address failed", e)
      }
    }
  }
}
