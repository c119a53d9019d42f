package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

// A file of an indexed directory; name is its path relative to the directory
@Serializable
data class FileInfo(val name: String, val size: Long)

// One chunk of the file at fileIndex in DirBlockMap.fileInfos
@Serializable
data class ChunkInfo(val fileIndex: Int, val offset: Long, val size: Int, val hash: String)

// A chunk to fetch or copy: where it lies in its file
@Serializable
data class Chunk(val hash: String, val offset: Long, val size: Int)
