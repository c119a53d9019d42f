/*
 * Tests content-defined chunking, the rebuild of a release directory from local chunks plus
 * downloaded ones, and inflation into an exact size. Each test builds its directories under a
 * JUnit temporary folder from seeded random bytes, so the data and the chunk cuts are the same on
 * every run.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.Deflater
import kotlin.random.Random

class BlockMapTest {
  @TempDir
  lateinit var tmp: File

  /**
   * The same seed gives the same bytes, which the rebuild test relies on when it writes bytes(5,
   * 5_000) into both directories.
   */
  private fun bytes(seed: Int, size: Int) = Random(seed).nextBytes(size)

  private fun dir(name: String, files: Map<String, ByteArray>): File {
    val dir = File(tmp, name)
    // Parent folders are made first, so nested paths such as "lib/app.bin" can be written.
    for ((path, content) in files) File(dir, path).apply { parentFile.mkdirs() }.writeBytes(content)
    return dir
  }

  @Test
  fun `chunks stay within their bounds and the same bytes give the same chunks wherever they sit`() {
    val shared = bytes(1, 300_000)
    // "prefixed" holds the same 300,000 bytes behind 777 other bytes; "tiny" is 100 bytes, below
    // minSize, so it becomes a single chunk.
    val map = createDirBlockMap(dir("a", mapOf("plain" to shared, "prefixed" to bytes(2, 777) + shared, "tiny" to bytes(3, 100))).path)

    for ((fileIndex, fileInfo) in map.fileInfos.withIndex()) {
      val chunks = map.chunks.filter { it.fileIndex == fileIndex }
      assertEquals(fileInfo.size, chunks.sumOf { it.size.toLong() })
      // The chunks of a file tile it end to end, with no gap and no overlap.
      chunks.zipWithNext { a, b -> assertEquals(a.offset + a.size, b.offset) }
      // Only the last chunk of a file may be shorter than minSize, so it is left out of the bounds
      // check.
      chunks.dropLast(1).forEach { assertTrue(it.size in map.minSize..map.maxSize, "chunk of ${it.size} bytes") }
    }
    val plain = map.chunks.filter { it.fileIndex == map.fileInfos.indexOfFirst { f -> f.name == "plain" } }.map { it.hash }
    val prefixed = map.chunks.filter { it.fileIndex == map.fileInfos.indexOfFirst { f -> f.name == "prefixed" } }.map { it.hash }.toSet()
    // This guards against the file falling into only a few chunks, which would make the next check
    // nearly empty.
    assertTrue(plain.size > 50)
    // The prefix shifts where chunking starts, so the first chunks may differ. Once a cut falls on
    // the same content the cuts line up again, and drop(3) allows up to three chunks before that.
    assertTrue(plain.drop(3).all { it in prefixed })
  }

  @Test
  fun `a release directory is rebuilt from a local directory plus the chunks only the release has`() {
    val common = bytes(4, 120_000)
    val local = dir("local", mapOf("lib/app.bin" to common, "readme" to bytes(5, 5_000)))
    // The release's app.bin is the local file with 9,000 new bytes inserted at 60,000. new.bin is
    // wholly new, readme is identical, and empty has no bytes.
    val release = dir("release", mapOf("lib/app.bin" to common.copyOfRange(0, 60_000) + bytes(6, 9_000) + common.copyOfRange(60_000, 120_000),
                                       "lib/new.bin" to bytes(7, 40_000), "readme" to bytes(5, 5_000), "empty" to ByteArray(0)))
    val localDirs = mapOf(local.path to createDirBlockMap(local.path))
    val remoteDir = createDirBlockMap(release.path)
    // Only the local directory feeds this map, so a release chunk counts as local only if the
    // local directory holds the same hash.
    val anyBlockMaps = createLocalBlockMaps(localDirs)

    // the release serves only the chunks that no local directory has, each in a file named by its hash
    val served = File(tmp, "served").apply { mkdirs() }
    val remoteChunks = mutableMapOf<String, Chunk>()
    // For each release file, the chunks whose hash no local directory holds.
    val fileRemoteChunks = remoteDir.fileInfos.associateWith { findRemoteChunks(remoteDir, it, anyBlockMaps) }
    for ((fileInfo, chunks) in fileRemoteChunks) {
      for (chunk in chunks) {
        File(served, chunk.hash).writeBytes(File(release, fileInfo.name).readBytes().copyOfRange(chunk.offset.toInt(), chunk.offset.toInt() + chunk.size))
        // Each served file holds just its chunk, so the chunk's offset there is 0; a hash that is
        // found twice is written twice with the same bytes and keeps one entry.
        remoteChunks[chunk.hash] = Chunk(chunk.hash, 0, chunk.size)
      }
    }
    // Fewer than half the release chunks may need fetching: chiefly those of new.bin and those
    // around the insertion in app.bin.
    assertTrue(remoteChunks.size < remoteDir.chunks.size / 2)

    val output = File(tmp, "output").path
    val getter = ReleaseGetter(DesiredVersion(served.toURI().toString()))
    for (fileInfo in remoteDir.fileInfos) {
      // Order matters: CreateFileTask sets the length, NetFileTask writes the fetched chunks and
      // CopyChunksFromFileTask copies the local ones. invoke runs each task on this thread and
      // waits for it. The empty file has no chunks, so only the first step changes it.
      CreateFileTask(fileInfo, output).invoke()
      NetFileTask(fileInfo, fileRemoteChunks.getValue(fileInfo), remoteChunks, getter, output).invoke()
      CopyChunksFromFileTask(localDirs, remoteDir, anyBlockMaps, fileInfo, output).invoke()
    }
    for (fileInfo in remoteDir.fileInfos) {
      // Every rebuilt file must equal its release file byte for byte.
      assertArrayEquals(File(release, fileInfo.name).readBytes(), File(output, fileInfo.name).readBytes(), fileInfo.name)
    }
  }

  @Test
  fun `decompress inflates into the known size and refuses another size`() {
    val plain = bytes(8, 10_000)
    val deflater = Deflater().apply { setInput(plain); finish() }
    // Random bytes barely compress, so the output fits well within 20,000 bytes; copyOf trims the
    // array to the count that deflate returned.
    val zipped = ByteArray(20_000).let { it.copyOf(deflater.deflate(it)) }
    val out = ByteArray(plain.size)
    decompress(zipped, out)
    assertArrayEquals(plain, out)
    // One byte too many: the stream finishes at 10,000, written falls short of the buffer size,
    // and decompress throws.
    assertThrows<RuntimeException> { decompress(zipped, ByteArray(plain.size + 1)) }
    // One byte too few: the loop stops at a full buffer before the stream has finished, so
    // decompress throws.
    assertThrows<RuntimeException> { decompress(zipped, ByteArray(plain.size - 1)) }
  }
}
