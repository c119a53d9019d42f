package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.random.Random

const val HASH_ALGORITHM = "SHA-256"

// Gear hash values of the content-defined chunking, the same on every run
private val GEAR = Random(0x4341_4443).let { random -> LongArray(256) { random.nextLong() } }

fun hashOf(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): String {
  val md = MessageDigest.getInstance(HASH_ALGORITHM)
  md.update(bytes, offset, length)
  return HexFormat.of().formatHex(md.digest())
}

// Folder name of a directory's index: a stable hash of its absolute path
fun getPathHash(dir: String): String = hashOf(Paths.get(dir).toAbsolutePath().normalize().toString().toByteArray())

// Walks the files of dir and cuts each into content-defined chunks, each hashed
fun createDirBlockMap(dir: String, minSize: Int = 512, normalSize: Int = 2048, maxSize: Int = 16384): DirBlockMap {
  val root = File(dir)
  val fileInfos = mutableListOf<FileInfo>()
  val chunks = mutableListOf<ChunkInfo>()
  for (file in root.walkTopDown().filter { it.isFile }.sortedBy { it.path }) {
    val bytes = file.readBytes()
    val fileIndex = fileInfos.size
    fileInfos += FileInfo(file.relativeTo(root).invariantSeparatorsPath, bytes.size.toLong())
    var offset = 0
    while (offset < bytes.size) {
      val size = chunkLength(bytes, offset, minSize, normalSize, maxSize)
      chunks += ChunkInfo(fileIndex, offset.toLong(), size, hashOf(bytes, offset, size))
      offset += size
    }
  }
  return DirBlockMap(fileInfos, chunks, HASH_ALGORITHM, minSize, maxSize, normalSize)
}

// Length of the chunk that starts at offset: a gear hash cut point between minSize and maxSize,
// harder to reach before normalSize and easier after it
fun chunkLength(bytes: ByteArray, offset: Int, minSize: Int, normalSize: Int, maxSize: Int): Int {
  val remaining = bytes.size - offset
  if (remaining <= minSize) return remaining
  val bits = 31 - Integer.numberOfLeadingZeros(normalSize)
  val hardMask = (1L shl (bits + 1)) - 1 shl (63 - bits)
  val easyMask = (1L shl (bits - 1)) - 1 shl (65 - bits)
  val end = minOf(remaining, maxSize)
  var hash = 0L
  for (i in minSize until end) {
    hash = (hash shl 1) + GEAR[bytes[offset + i].toInt() and 0xff]
    if (hash and (if (i < normalSize) hardMask else easyMask) == 0L) return i + 1
  }
  return end
}
