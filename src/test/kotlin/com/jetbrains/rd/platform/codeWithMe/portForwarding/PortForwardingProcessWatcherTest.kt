/*
 * Checks that PortForwardingProcessWatcher compares the listening ports it gets on each poll with
 * those from the previous poll and reports only the difference. The test overrides getPortsOfPids
 * to return the mutable set listening, so it can change that set between polls, and it records
 * every pid set the watcher queries.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher.PortForwardingProcessWatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress

class PortForwardingProcessWatcherTest {
  @Test
  fun `each poll reports the ports opened and closed since the last one`() {
    val pid = ProcessHandle.current().pid()
    fun port(number: Int) = ListeningPort(InetSocketAddress("127.0.0.1", number), PortType.TCP, pid)
    var listening = setOf(port(8080), port(9000))
    val askedFor = mutableListOf<Set<Long>>()
    val events = mutableListOf<String>()
    val watcher = object : PortForwardingProcessWatcher(pid, object : ListeningPortHandler {
      override fun onPortsOpened(ports: Set<ListeningPort>) { events += "opened ${ports.map { it.address.port }.sorted()}" }
      override fun onPortsClosed(ports: Set<ListeningPort>) { events += "closed ${ports.map { it.address.port }.sorted()}" }
    }, PortListeningOptions()) {
      override fun getPortsOfPids(pids: Set<Long>): Set<ListeningPort> = listening.also { askedFor += pids }
    }

    watcher.poll()
    listening = setOf(port(9000), port(9001))
    watcher.poll()
    // Nothing changed since the previous poll, so this poll reports nothing.
    watcher.poll()
    listening = emptySet()
    watcher.poll()

    // Poll 1 opens 8080 and 9000; poll 2 opens 9001 and closes 8080; poll 3 is silent; poll 4
    // closes 9000 and 9001. Within one poll, opened is reported before closed.
    assertEquals(listOf("opened [8080, 9000]", "opened [9001]", "closed [8080]", "closed [9000, 9001]"), events)
    assertEquals(true, askedFor.all { pid in it })
  }
}
