/*
 * Turns STUN and TURN server text into scheme, security flag, host, port and transport, and gives
 * null for any text that the pattern or the port range rejects.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

// A parsed STUN or TURN URL: stun:, stuns:, turn: or turns:, then host, optional port and optional ?transport=udp|tcp
data class StunTurnUrl(val protocol: Protocol, val secure: Boolean, val host: String, val port: Int, val transport: Transport?) {
  enum class Protocol { STUN, TURN }
  enum class Transport { UDP, TCP }

  companion object {
    /**
     * Case is ignored, so "TURN:" passes. The host is either a bracketed IPv6 literal or a run
     * with no colon, question mark, bracket or slash.
     */
    private val URL = Regex("""(stun|turn)(s?):(\[[0-9a-fA-F:.]+]|[^:?\[\]/]+)(?::(\d{1,5}))?(?:\?transport=(udp|tcp))?""", RegexOption.IGNORE_CASE)

    fun tryParse(url: String): StunTurnUrl? {
      val match = URL.matchEntire(url.trim()) ?: return null
      val (scheme, s, host, port, transport) = match.destructured
      val secure = s.isNotEmpty()
      // With no port given, "turn:host" gets 3478 and "turns:host" gets 5349.
      val portNumber = if (port.isEmpty()) (if (secure) 5349 else 3478) else port.toInt()
      // The pattern allows up to five digits, so 0 or 99999 get past it and are rejected here.
      if (portNumber !in 1..65535) return null
      // The brackets are stripped, so "[::1]" yields host "::1".
      return StunTurnUrl(Protocol.valueOf(scheme.uppercase()), secure, host.removePrefix("[").removeSuffix("]"), portNumber,
                         if (transport.isEmpty()) null else Transport.valueOf(transport.uppercase()))
    }
  }
}
