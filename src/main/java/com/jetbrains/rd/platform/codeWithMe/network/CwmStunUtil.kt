package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.codeWithMe.config.StunTurnServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl

object CwmStunUtil {

  // Servers without username and password, as STUN URLs that use UDP or name no transport
  fun filterSimpleStunServers(servers: List<StunTurnServer>): List<StunTurnUrl> =
    servers.filter { it.username() == null && it.password() == null }.mapNotNull { StunTurnUrl.tryParse(it.url()) }.filter { it.protocol == StunTurnUrl.Protocol.STUN && (it.transport == StunTurnUrl.Transport.UDP || it.transport == null) }

  // Servers with username and password whose URL is a TURN URL that uses UDP or names no transport
  fun filterTurnServers(servers: List<StunTurnServer>): List<StunTurnServer> {
    return servers.filter { it.username() != null && it.password() != null }.filter {
      val url = StunTurnUrl.tryParse(it.url())
      url != null && url.protocol == StunTurnUrl.Protocol.TURN && (url.transport == StunTurnUrl.Transport.UDP || url.transport == null)
    }
  }
}
