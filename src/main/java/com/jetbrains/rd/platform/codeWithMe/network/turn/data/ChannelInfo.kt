package com.jetbrains.rd.platform.codeWithMe.network.turn.data

import java.net.InetSocketAddress

// A channel bound on the TURN server to a peer
data class ChannelInfo(val channelNumber: Char, val peerAddress: InetSocketAddress)
