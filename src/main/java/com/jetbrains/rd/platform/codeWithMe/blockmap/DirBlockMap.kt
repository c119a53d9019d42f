/*
 * Holds a serializable record of file entries, chunk entries, an algorithm name and three size
 * values with defaults.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/**
 * Only algorithm has no default, so every construction and every decoded input must supply it.
 */
@Serializable
data class DirBlockMap(
  val fileInfos: List<FileInfo> = emptyList(),
  val chunks: List<ChunkInfo> = emptyList(),
  val algorithm: String,
  val minSize: Int = 512,
  val maxSize: Int = 16384,
  val normalSize: Int = 2048
)
