package com.jetbrains.rd.platform.codeWithMe.network.turn.data

import java.net.InetSocketAddress

// A permission installed on the TURN server for a peer
data class PermissionInfo(val peerAddress: InetSocketAddress)
