package com.jetbrains.rd.platform.codeWithMe.protocol

import com.intellij.openapi.diagnostic.Logger
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Channels
import java.nio.channels.GatheringByteChannel
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * Deflate-based compressing wrapper over a byte channel. Compression levels from 1 (fast) to 9 (compact).
 *
 * Uses nowrap deflaters and inflaters, and flushes the deflater so that written data
 * reaches the underlying channel right away.
 */
class CompressingByteChannel(private val underlying: ByteChannel, compressionLevel: Int = Deflater.BEST_SPEED) : ByteChannel, GatheringByteChannel {
  companion object {
    private val logger = Logger.getInstance(CompressingByteChannel::class.java)
  }

  private val inflater = Inflater(true)
  private val inflateStream = InflaterInputStream(Channels.newInputStream(underlying), inflater, 65536)
  private val deflater = Deflater(compressionLevel, true)
  private val deflateStream = DeflaterOutputStream(Channels.newOutputStream(underlying), deflater, 65536, true)

  private val readBuffer = ByteArray(65536)
  private val writeBuffer = ByteArray(65536)

  var rawBytesWritten: Long = 0L
    private set
  var rawBytesRead: Long = 0L
    private set

  override fun close() {
    try {
      deflateStream.finish()
    } catch (ex: IOException) {
      logger.debug(ex)
    }

    deflater.end()
    inflater.end()
    underlying.close()
  }

  override fun isOpen(): Boolean {
    return underlying.isOpen
  }

  override fun read(dst: ByteBuffer?): Int {
    if (dst == null) return 0
    return try {
      val wantRead = minOf(dst.remaining(), readBuffer.size)
      val actuallyRead = inflateStream.read(readBuffer, 0, wantRead)
      if (actuallyRead >= 0) {
        dst.put(readBuffer, 0, actuallyRead)
        rawBytesRead += actuallyRead
      }
      actuallyRead
    } catch (e: EOFException) {
      // read at EOF
      logger.debug(e)
      -1
    }
  }

  override fun write(srcs: Array<out ByteBuffer>, offset: Int, length: Int): Long {
    var totalBytesWritten = 0L
    for (i in offset until offset + length) {
      val bytesWritten = doWrite(srcs[i], flush = false)
      totalBytesWritten += bytesWritten
      // stop at a buffer that could not be written completely
      if (srcs[i].hasRemaining()) break
    }
    deflateStream.flush() // ensure that all compressed data has been written to underlying ByteChannel
    return totalBytesWritten
  }

  override fun write(srcs: Array<out ByteBuffer>): Long {
    return write(srcs, 0, srcs.size)
  }

  override fun write(src: ByteBuffer?): Int {
    return doWrite(src, flush = true)
  }

  private fun doWrite(src: ByteBuffer?, flush: Boolean): Int {
    if (src == null) return 0
    val wantWrite = minOf(src.remaining(), writeBuffer.size)
    src.get(writeBuffer, 0, wantWrite)
    deflateStream.write(writeBuffer, 0, wantWrite)
    rawBytesWritten += wantWrite
    if (flush) {
      deflateStream.flush() // ensure that all compressed data has been written to underlying ByteChannel
    }
    return wantWrite
  }
}
