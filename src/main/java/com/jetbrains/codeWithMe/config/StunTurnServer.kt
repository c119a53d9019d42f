package com.jetbrains.codeWithMe.config

// A STUN or TURN server from the configuration; a TURN server has a username and a password
class StunTurnServer(private val url: String, private val username: String? = null, private val password: String? = null) {
  fun url(): String = url
  fun username(): String? = username
  fun password(): String? = password
}
