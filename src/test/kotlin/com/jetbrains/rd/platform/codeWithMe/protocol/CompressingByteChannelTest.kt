/*
 * Sends data over loopback TCP between two CompressingByteChannel ends and checks it comes back
 * byte for byte. A writer thread connects and sends plain writes and then one gathering write, and
 * closing its channel ends the stream. The test thread accepts the connection and reads until -1.
 * The gathered count is checked only after join.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.concurrent.thread
import kotlin.random.Random

class CompressingByteChannelTest {
  @Test
  fun `plain and gathering writes read back whole through another channel, then the end reads -1`() {
    // The seeded random bytes are hard to compress, and they take many 8192-byte reads to come
    // back.
    val first = Random(1).nextBytes(100_000)
    // The empty buffer checks that a zero-length part inside a gathering write is allowed.
    val parts = listOf(ByteArray(3000) { (it % 7).toByte() }, ByteArray(0), "tail".toByteArray())
    val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    var gathered = 0L
    val writer = thread {
      CompressingByteChannel(SocketChannel.open(server.localAddress), 9).use { channel ->
        val buffer = ByteBuffer.wrap(first)
        // A single write may take only part of the buffer, so the loop runs until the buffer is
        // empty.
        while (buffer.hasRemaining()) channel.write(buffer)
        gathered = channel.write(parts.map { ByteBuffer.wrap(it) }.toTypedArray())
      }
    }

    val read = ByteArrayOutputStream()
    CompressingByteChannel(server.accept()).use { channel ->
      val buffer = ByteBuffer.allocate(8192)
      // The loop stops at -1, which appears only after the writer closes its channel.
      while (channel.read(buffer.clear()) >= 0) read.write(buffer.array(), 0, buffer.position())
      assertEquals(-1, channel.read(buffer.clear()))
    }
    // join ensures gathered has been set and is visible to this thread before it is checked.
    writer.join()
    server.close()
    // 3000 + 0 + 4 gives 3004 bytes reported for the gathering write.
    assertEquals(parts.sumOf { it.size }.toLong(), gathered)
    assertArrayEquals(first + parts.reduce(ByteArray::plus), read.toByteArray())
  }
}
