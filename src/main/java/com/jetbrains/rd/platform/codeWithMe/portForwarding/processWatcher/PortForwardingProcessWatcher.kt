/*
 * Keeps the port set from the last successful poll and compares each new snapshot with it. start
 * schedules poll on one daemon thread and stop shuts that thread down; poll can also be called
 * directly. All three are synchronized on the watcher, so a scheduled poll and a direct poll never
 * interleave. A subclass supplies only the port lookup for a set of pids.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortListeningOptions
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.streams.toList

// Polls the listening ports of a process and its live descendants, and tells the handler which opened and which closed
abstract class PortForwardingProcessWatcher(
  private val pid: Long,
  private val handler: ListeningPortHandler,
  private val options: PortListeningOptions,
) {
  companion object {
    val logger: Logger = Logger.getInstance(PortForwardingProcessWatcher::class.java)
  }

  private var known: Set<ListeningPort> = emptySet()
  private var executor: ScheduledExecutorService? = null

  abstract fun getPortsOfPids(pids: Set<Long>): Set<ListeningPort>

  @Synchronized
  fun start() {
    // A second start while running does nothing; after stop, start makes a new executor.
    if (executor != null) return
    executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "Ports of $pid").apply { isDaemon = true } }.also {
      // The initial delay of 0 runs the first poll at once; with a fixed delay, each interval
      // counts from the end of the previous poll.
      it.scheduleWithFixedDelay(::poll, 0, options.pollIntervalMillis, TimeUnit.MILLISECONDS)
    }
  }

  @Synchronized
  fun stop() {
    // Because it is synchronized, stop waits for a running poll to finish. known is kept, so a
    // later start reports only changes since the last poll.
    executor?.shutdownNow()
    executor = null
  }

  @Synchronized
  fun poll() {
    // The root plus its descendants, keeping only live ones; ProcessHandle.of is empty when no
    // such process exists, which gives an empty pid set.
    val pids = ProcessHandle.of(pid).map { root -> (listOf(root) + root.descendants().toList()).filter { it.isAlive }.map { it.pid() }.toSet() }
      .orElse(emptySet())
    val ports = try {
      getPortsOfPids(pids)
    } catch (e: Exception) {
      logger.warn("Ports of $pids are unknown", e)
      // A failed lookup reports nothing and leaves known as it was, so the next good poll compares
      // against the last good snapshot.
      return
    }
    val opened = ports - known
    // known {80, 443} and ports {443, 8080} give opened {8080} and closed {80}; ports compare by
    // address, type and pid.
    val closed = known - ports
    known = ports
    if (opened.isNotEmpty()) handler.onPortsOpened(opened)
    // Opened ports are reported before closed ones, and an empty set is never reported.
    if (closed.isNotEmpty()) handler.onPortsClosed(closed)
  }
}
