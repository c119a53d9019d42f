// Does the IDE host's part for each job: creates the project's classes (and the host's stand-ins), calls the job
// and prints what came back. Usage: JOB ARGS..., see README.md.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ui.ShowBalloonListener
import com.intellij.notification.Notification
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.config.StunTurnServer
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.ide.model.LxPathElement
import com.jetbrains.rd.ide.model.LxPathShape
import com.jetbrains.rd.platform.codeWithMe.blockmap.DesiredVersion
import com.jetbrains.rd.platform.codeWithMe.blockmap.DirMerger
import com.jetbrains.rd.platform.codeWithMe.blockmap.IndexManager
import com.jetbrains.rd.platform.codeWithMe.blockmap.createDirBlockMap
import com.jetbrains.rd.platform.codeWithMe.control.RdUserCircle
import com.jetbrains.rd.platform.codeWithMe.control.following.FollowedByPane
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CodeWithMeCollectZippedLogsAction
import com.jetbrains.rd.platform.codeWithMe.lux.LuxPathIterator
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.ErrorDetails
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortListeningOptions
import com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher.WindowsPortForwardingProcessWatcher
import com.jetbrains.rd.platform.codeWithMe.protocol.CompressingByteChannel
import com.jetbrains.rd.platform.codeWithMe.session.ClientSession
import com.jetbrains.rd.platform.codeWithMe.session.SessionInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.ice4j.stack.StunStack
import java.awt.event.MouseEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.util.Date
import java.util.concurrent.CompletableFuture
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent

/**
 * Splits at the last colon, so "host:3478" gives host and port 3478; a port part that is not a
 * number throws NumberFormatException.
 */
private fun address(hostPort: String) = InetSocketAddress(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt())

/**
 * The first argument picks the job and the rest are its arguments. With no arguments, or an
 * unknown job, the else branch lists the jobs. A job given too few arguments fails with an index
 * exception.
 */
fun main(args: Array<String>) {
  val rest = args.drop(1)
  when (args.firstOrNull()) {
    "compress" -> {
      val input = File(rest[0]).readBytes()
      val compressed = File(rest[1]).toPath()
      // Writes the whole input through the compressing channel; use closes that channel before the
      // file is opened again for reading.
      CompressingByteChannel(FileChannel.open(compressed, WRITE, CREATE, TRUNCATE_EXISTING)).use { channel ->
        val buffer = ByteBuffer.wrap(input)
        // A channel write may take only part of the buffer, so it repeats until nothing remains.
        while (buffer.hasRemaining()) channel.write(buffer)
      }
      // the reading side is handed a channel that reads the file; what it writes goes nowhere
      val fileChannel = FileChannel.open(compressed, READ)
      // Delegation passes read, isOpen and close on to the file channel; only write is replaced.
      val readSide = object : ByteChannel by fileChannel {
        private val discard = Channels.newChannel(OutputStream.nullOutputStream())
        override fun write(src: ByteBuffer): Int = discard.write(src)
      }
      val read = ByteArrayOutputStream()
      CompressingByteChannel(readSide).use { channel ->
        val buffer = ByteBuffer.allocate(65536)
        // clear resets the buffer before each read, so position is the count just read; the loop
        // ends when read returns -1.
        while (channel.read(buffer.clear()) >= 0) read.write(buffer.array(), 0, buffer.position())
      }
      // match is true only if the bytes read back equal the input byte for byte.
      println("original ${input.size} bytes, compressed ${compressed.toFile().length()} bytes, read back ${read.size()} bytes, match: ${read.toByteArray().contentEquals(input)}")
    }
    "stun" -> {
      // Each argument is url,username,password; missing parts become null, so "stun:host" gives a
      // server with no credentials.
      val servers = rest.map { it.split(',').let { parts -> StunTurnServer(parts[0], parts.getOrNull(1), parts.getOrNull(2)) } }
      println("simple STUN servers: ${CwmStunUtil.filterSimpleStunServers(servers)}")
      // TURN servers are printed by url() only, so their credentials do not appear.
      println("TURN servers: ${CwmStunUtil.filterTurnServers(servers).map { it.url() }}")
    }
    "index" -> println(IndexManager(rest[0]).register(rest.drop(1)))
    "merge" -> {
      // All arguments but the last two are local directories, each mapped to its block map, and a
      // repeated directory becomes one key. The second to last is the release base URL and the
      // last is the output folder.
      val localDirs = rest.dropLast(2).associateWith { createDirBlockMap(it) }
      DirMerger(localDirs, DesiredVersion(rest[rest.size - 2]), rest.last()).merge()
      println("merged into ${rest.last()}")
    }
    "turn-error" -> {
      val code = rest[0].toInt()
      // An error code such as 438 is passed as the Char 438 plus the bytes 38 (code % 100) and 4
      // (code / 100), with the reason text taken from the second argument.
      println(ErrorDetails(code.toChar(), (code % 100).toByte(), (code / 100).toByte(), rest[1]))
    }
    "turn" -> {
      val lifetime = LifetimeDefinition()
      // The arguments are the address handed to the wrapper, the address to send to, and the text
      // to send.
      val wrapper = TurnDatagramSocketWrapper(lifetime, address(rest[0]), StunStack())
      wrapper.send(rest[2].toByteArray(), address(rest[1]))
      println("sent ${rest[2].length} bytes from ${wrapper.localAddress}")
      // Terminating the lifetime runs every action registered on it.
      lifetime.terminate()
    }
    "session" -> {
      // Each argument after the first two names one client session; its other fields are fixed
      // values.
      val clients = rest.drop(2).map { ClientSession("localhost", it, "token-$it", Date(), 1, true, 30_000) }
      println(SessionInfo(rest[0], rest[1], Date(), 1, clients, SessionInfo.DEFAULT_FLAG).toBase64())
    }
    "circle" -> {
      // The first two callbacks print which button was clicked, and the third gives the name of
      // the user.
      val circle = RdUserCircle({ println("left click on ${it.name}") }, { println("right click on ${it.name}") }, { it.name },
                                RdUserModel(rest[0], 0))
      // dispatchEvent hands the synthetic left click at (1,1) straight to the component's
      // listeners on this thread.
      circle.view.dispatchEvent(MouseEvent(circle.view, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
                                           1, 1, 1, false, MouseEvent.BUTTON1))
    }
    "followers" -> {
      val pane = FollowedByPane()
      // Each follower's colour index is its position among the arguments.
      pane.followers = rest.mapIndexed { index, name -> RdUserModel(name, index) }
      println(pane.view.components.filterIsInstance<javax.swing.JLabel>().map { it.text })
    }
    "logs" -> SwingUtilities.invokeAndWait {
      CodeWithMeCollectZippedLogsAction().runAction(Project(), false, false).thenAccept { println("logs zipped into $it") }.join()
    }
    "path" -> {
      // After the winding rule, each argument is TYPE:x,y,...: "1:10,20" gives type 1 with [10.0,
      // 20.0], and a bare "4" gives type 4 with no coordinates.
      val elements = rest.drop(1).map { element ->
        LxPathElement(element.substringBefore(':').toInt(),
                      element.substringAfter(':', "").split(',').filter { it.isNotEmpty() }.map { it.toDouble() }.toDoubleArray())
      }
      val iterator = LuxPathIterator(LxPathShape(rest[0].toInt(), elements))
      // Six slots hold the most a path segment fills, a cubic's three points. The array is reused,
      // so slots a shorter segment leaves untouched still print earlier values.
      val coords = DoubleArray(6)
      while (!iterator.isDone) {
        println("segment ${iterator.currentSegment(coords)}: ${coords.toList()}")
        iterator.next()
      }
    }
    "ports" -> {
      val watcher = WindowsPortForwardingProcessWatcher(rest[0].toLong(), object : ListeningPortHandler {
        override fun onPortsOpened(ports: Set<ListeningPort>) = println("opened $ports")
        override fun onPortsClosed(ports: Set<ListeningPort>) = println("closed $ports")
      }, PortListeningOptions())
      // One poll only: known starts empty, so every port found is reported as opened and none as
      // closed.
      watcher.poll()
    }
    "balloon" -> {
      val accepted = CompletableFuture<Boolean>()
      ShowBalloonListener(ClientId("guest"), accepted)
        .hyperlinkActivated(Notification(), HyperlinkEvent(Any(), HyperlinkEvent.EventType.ACTIVATED, null, rest[0]))
      // getNow(null) prints null if the listener has not completed the future by this point.
      println("accepted: ${accepted.getNow(null)}")
    }
    else -> println("jobs: compress, stun, index, merge, turn-error, turn, session, circle, followers, logs, path, ports, balloon")
  }
}
