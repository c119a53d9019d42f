/*
 * Carries a received datagram's source address and payload to the remaining-packet listeners.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import java.net.InetSocketAddress

class TurnPacketEvent(val address: InetSocketAddress, val data: ByteArray)
