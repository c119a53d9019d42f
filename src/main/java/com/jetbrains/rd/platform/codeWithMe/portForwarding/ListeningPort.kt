package com.jetbrains.rd.platform.codeWithMe.portForwarding

import java.net.InetSocketAddress

enum class PortType { TCP }

// A port that a process listens on
data class ListeningPort(val address: InetSocketAddress, val type: PortType, val pid: Long)

// Told which ports a watched process tree opened and which it closed
interface ListeningPortHandler {
  fun onPortsOpened(ports: Set<ListeningPort>)
  fun onPortsClosed(ports: Set<ListeningPort>)
}

data class PortListeningOptions(val pollIntervalMillis: Long = 1000)
