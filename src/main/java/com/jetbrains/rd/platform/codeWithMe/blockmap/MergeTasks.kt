package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.RandomAccessFile
import java.nio.file.Paths
import java.util.concurrent.ForkJoinTask
import java.util.concurrent.RecursiveAction

// Where a chunk lies locally: in the file of chunk.fileIndex of the directory dir
data class LocalChunk(val dir: String, val chunk: ChunkInfo)

// Hash -> where that chunk lies in one of the local directories
fun createLocalBlockMaps(localDirs: Map<String, DirBlockMap>): Map<String, LocalChunk> {
  val found = mutableMapOf<String, LocalChunk>()
  for ((dir, blockMap) in localDirs) {
    for (chunk in blockMap.chunks) found.putIfAbsent(chunk.hash, LocalChunk(dir, chunk))
  }
  return found
}

private fun chunksOf(remoteDir: DirBlockMap, fileInfo: FileInfo): List<ChunkInfo> {
  val fileIndex = remoteDir.fileInfos.indexOf(fileInfo)
  return remoteDir.chunks.filter { it.fileIndex == fileIndex }
}

// The chunks of the file that no local directory has
fun findRemoteChunks(remoteDir: DirBlockMap, fileInfo: FileInfo, anyBlockMaps: Map<String, LocalChunk>): List<Chunk> =
  chunksOf(remoteDir, fileInfo).filter { it.hash !in anyBlockMaps }.map { Chunk(it.hash, it.offset, it.size) }

private fun openOutput(outputPath: String, fileInfo: FileInfo) = RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw")

// The output file at its size
class CreateFileTask(private val fileInfo: FileInfo, private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    Paths.get(outputPath, fileInfo.name).toFile().parentFile?.mkdirs()
    openOutput(outputPath, fileInfo).use { it.setLength(fileInfo.size) }
  }
}

// Fetches each chunk that only the release has (remoteChunks: the chunks the release holds, each in a file named by its hash)
// and writes it at its offset
class NetFileTask(private val fileInfo: FileInfo,
                  private val chunks: List<Chunk>,
                  private val remoteChunks: Map<String, Chunk>,
                  private val getter: ReleaseGetter,
                  private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    val downloads = chunks.map { DownloadFile(remoteChunks.getValue(it.hash).hash, getter) }
    ForkJoinTask.invokeAll(downloads)
    openOutput(outputPath, fileInfo).use { output ->
      for ((chunk, download) in chunks.zip(downloads)) {
        val bytes = download.join()
        if (bytes.size != chunk.size || hashOf(bytes) != chunk.hash) throw RuntimeException("Chunk ${chunk.hash} of ${fileInfo.name} does not match")
        output.seek(chunk.offset)
        output.write(bytes)
      }
    }
  }
}

// Copies the chunks of the file that a local directory has into place
class CopyChunksFromFileTask(private val localDirs: Map<String, DirBlockMap>,
                             private val remoteDir: DirBlockMap,
                             private val anyBlockMaps: Map<String, LocalChunk>,
                             private val fileInfo: FileInfo,
                             private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    val found = chunksOf(remoteDir, fileInfo).mapNotNull { chunk -> anyBlockMaps[chunk.hash]?.let { chunk to it } }
    openOutput(outputPath, fileInfo).use { output ->
      for ((source, pieces) in found.groupBy { (_, local) -> Paths.get(local.dir, localDirs.getValue(local.dir).fileInfos[local.chunk.fileIndex].name) }) {
        RandomAccessFile(source.toFile(), "r").use { input ->
          for ((chunk, local) in pieces) {
            val bytes = ByteArray(local.chunk.size)
            input.seek(local.chunk.offset)
            input.readFully(bytes)
            output.seek(chunk.offset)
            output.write(bytes)
          }
        }
      }
    }
  }
}
