package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

// Sends datagrams and hands the received ones to handlers, by their source address
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?

  // Packets from addresses that have no handler of their own
  fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)

  fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  fun send(buffer: ByteArray, address: InetSocketAddress)
}
