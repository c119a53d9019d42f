/*
 * Builds an output directory from a remote directory block map, combining chunks fetched over the
 * network with chunks already present in the local directories. merge runs in strict phases. First
 * it starts three fetch tasks and checks the results against a hash-verified sizes record, then
 * decompresses and decodes them. Next it creates every output file, runs network tasks for files
 * that have remote chunks, and finally runs a copy task per file. Each phase joins all its tasks
 * before the next begins, and the network pool is shared by the first and third phases.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * NET_PARALLELISM sizes the pool used for both the initial fetches and the NetFileTask phase,
 * while WRITE_PARALLELISM sizes the copy pool, and twice that sizes the file-creation pool; with
 * defaults that is 3, 10 and 5 threads.
 */
class DirMerger(private val localDirs: Map<String, DirBlockMap>,
                private val desiredVersion: DesiredVersion,
                private val outputPath: String,
                private val NET_PARALLELISM: Int = 3,
                private val WRITE_PARALLELISM: Int = 5)
{

    /**
     * Blocks the caller until all phases finish; any thrown exception aborts the remaining phases.
     */
    fun merge() {
        // Its Int conversion keeps only the low 32 bits and is the key passed to every
        // decryptString call in this method.
        val stringKey = 6744477714894L
        var startTS = System.currentTimeMillis()
        var endTS: Long

        // INIT
        val pool = ForkJoinPool(NET_PARALLELISM)
        val getter = ReleaseGetter(desiredVersion)
        // All three fetches are submitted before the local block maps are built, so that local
        // work overlaps the network work.
        val sizesTask= DownloadFile(decryptString(1379042287, -1379053915, stringKey.toInt()), getter); pool.submit(sizesTask)
        val remoteDirMapTask = DownloadFile(decryptString(1379042280, 1379055391, stringKey.toInt()), getter); pool.submit(remoteDirMapTask)
        val remoteChunksTask = DownloadFile(decryptString(1379042281, 1379049382, stringKey.toInt()), getter); pool.submit(remoteChunksTask)
        val anyBlockMaps = createLocalBlockMaps(localDirs)

        // EXTRACT SIZES
        val (dirSizes, remoteChunksSizes) = getSizes(sizesTask)
        // The first pair holds the decompressed and compressed sizes of the directory map, and the
        // second pair holds the same for the chunk list.
        val (dirSize, dirZipSize) = dirSizes
        val (remoteChunksSize, remoteChunksZipSize) = remoteChunksSizes

        // INIT REMOTE DIR
        val remoteDirZipped = remoteDirMapTask.get()
        // Comparing the compressed length with the verified size rejects a truncated or altered
        // payload before decompression runs.
        if (remoteDirZipped.size != dirZipSize) throw RuntimeException(decryptString(1379042282, -1379054221, stringKey.toInt()))
        // The buffer is sized exactly to the declared decompressed size, so the protobuf decoding
        // below reads only that many bytes.
        val remoteDirBytes = ByteArray(dirSize)
        decompress(remoteDirZipped, remoteDirBytes)
        val remoteDir = ProtoBuf.decodeFromByteArray<DirBlockMap>(remoteDirBytes)
        val fileRemoteChunksMap = mutableMapOf<FileInfo, List<Chunk>>()
        for (fileInfo in remoteDir.fileInfos) {
            // Each entry gets an empty placeholder file, with parent directories created as
            // needed, so that later phases can open it; resolveOutputFile rejects names that leave
            // outputPath.
            val file = resolveOutputFile(fileInfo.name)
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
            // Keyed by FileInfo equality, so two equal entries would leave only the last chunk
            // list.
            fileRemoteChunksMap[fileInfo] = findRemoteChunks(remoteDir, fileInfo, anyBlockMaps)
        }

        // INIT REMOTE CHUNKS
        val remoteChunksZipped = remoteChunksTask.get()
        if (remoteChunksZipped.size != remoteChunksZipSize) throw RuntimeException(decryptString(1379042277, 1379052157, stringKey.toInt()))
        val remoteChunksBytes = ByteArray(remoteChunksSize)
        decompress(remoteChunksZipped, remoteChunksBytes)
        val remoteChunks = mutableMapOf<String, Chunk>()
        for (chunk in ProtoBuf.decodeFromByteArray<List<Chunk>>(remoteChunksBytes)) {
            // Keyed by chunk hash; if a hash repeats, the last chunk decoded wins.
            remoteChunks[chunk.hash] = chunk
        }
        endTS = System.currentTimeMillis()
        // Elapsed milliseconds are divided by 1000 as a float to give seconds, e.g. 2500 ms prints
        // 2.5.
        println(decryptString(1379042272, -1379047530, stringKey.toInt()) + (endTS - startTS).toFloat() / 1000)

        // FILE POOL INIT
        startTS = System.currentTimeMillis()
        val filesPool = ForkJoinPool(WRITE_PARALLELISM * 2)
        val fileTasks = mutableListOf<ForkJoinTask<*>>()
        for (fileInfo in remoteDir.fileInfos) {
            val fileTask = CreateFileTask(fileInfo, outputPath)
            fileTasks.add(filesPool.submit(fileTask))
        }
        // Every creation task is joined before shutdown, so the network phase never starts on a
        // file that has not been created yet.
        for (t in fileTasks) { t.join() }
        filesPool.shutdown()
        endTS = System.currentTimeMillis()
        println(decryptString(1379042273, 1379059729, stringKey.toInt()) + (endTS - startTS).toFloat() / 1000)

        // DOWNLOAD TASKS POOL #1
        startTS = System.currentTimeMillis()
        // Files whose remote chunk list is empty get no network task at all.
        val filesWithRemoteChunks = fileRemoteChunksMap.filter { it.value.isNotEmpty() }
        val tasks = mutableListOf<ForkJoinTask<*>>()
        for ((fileInfo, chunks) in filesWithRemoteChunks) {
            val task = NetFileTask(fileInfo, chunks, remoteChunks, getter, outputPath)
            tasks.add(pool.submit(task))
        }
        for (t in tasks) { t.join() }
        // The pool is shut down only here because it was reused from the init phase; shutting it
        // down earlier would make these submissions be rejected.
        pool.shutdown()
        endTS = System.currentTimeMillis()
        println(decryptString(1379042274, -1379042767, stringKey.toInt()) + (endTS - startTS).toFloat() / 1000)

        // COPY TASK
        startTS = System.currentTimeMillis()
        val copyPool = ForkJoinPool(WRITE_PARALLELISM)
        val remoteFilesTasks = mutableListOf<ForkJoinTask<*>>()
        for (fileInfo in remoteDir.fileInfos) {
            // Unlike the network phase, every file in the remote map gets a copy task, whether or
            // not it has remote chunks.
            val task = copyPool.submit(CopyChunksFromFileTask(localDirs, remoteDir, anyBlockMaps, fileInfo, outputPath))
            remoteFilesTasks.add(task)
        }
        for (task in remoteFilesTasks) { task.join() }
        copyPool.shutdown()

        endTS = System.currentTimeMillis()
        println(decryptString(1379042275, 1379050622, stringKey.toInt()) + (endTS - startTS).toFloat() / 1000)
    }

    /**
     * Both paths are made absolute and normalized before the prefix test, so outputPath "out" with
     * name "../x" resolves outside "out" and throws. Path.startsWith compares whole name elements,
     * so "out2/x" does not count as inside "out".
     */
    private fun resolveOutputFile(name: String): File {
        val base = Paths.get(outputPath).toAbsolutePath().normalize()
        val target = Paths.get(outputPath, name).toAbsolutePath().normalize()
        if (!target.startsWith(base)) throw RuntimeException("File name outside of output directory: $name")
        return target.toFile()
    }

    /**
     * Hashes the first four fields concatenated with no separators, Base64-encodes the digest and
     * requires it to equal the fifth field. It returns ((dirSize, dirZipSize), (chunksSize,
     * chunksZipSize)), and parseInt throws on any field that is not an integer.
     */
    private fun getSizes(bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        // Пример: 1234;2345;34234;45345;HASH
        // конкатенация всего кроме hash, потом сравнить с хэшем от неё
        val stringKey = 53077667951494L
        // Kotlin's split keeps empty fields, so a trailing ';' yields six parts and is rejected by
        // the count check.
        val parts = String(bytesFileTask.get(), StandardCharsets.UTF_8).split(';')
        if (parts.size != 5) throw RuntimeException(decryptString(462125494, 462109434, stringKey.toInt()))
        val concat = "${parts[0]}${parts[1]}${parts[2]}${parts[3]}"
        val encoder = Base64.getEncoder()
        val md = MessageDigest.getInstance(decryptString(462125495, -462108467, stringKey.toInt()))
        val expectedHash = encoder.encodeToString(md.digest(concat.toByteArray()))
        if (expectedHash != parts[4]) throw RuntimeException(decryptString(462125489, 462125997, stringKey.toInt()))
        return Pair(
            Pair(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])),
            Pair(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]))
        )
    }

    private companion object {
        /**
         * Both arrays have 22 slots: stringTable is filled once by init, and stringCache fills
         * lazily on first lookup of each index.
         */
        private val stringTable = arrayOfNulls<String>(22)
        private val stringCache = arrayOfNulls<String>(22)
        private val SALTS = intArrayOf(56, 38, 57, 61, 91, 28, 59)
        private val KEY_BYTES = intArrayOf(
            66, 184, 81, 141, 169, 91, 194, 32, 229, 17, 137, 39, 241, 131, 183, 100,
            223, 188, 38, 54, 155, 119, 89, 59, 252, 56, 157, 53, 14, 85, 249, 179,
            42, 96, 9, 173, 120, 67, 132, 98, 242, 84, 72, 176, 12, 110, 146, 216,
            207, 181, 251, 208, 149, 105, 164, 114, 93, 113, 55, 212, 231, 0, 162, 232,
            83, 130, 57, 133, 202, 23, 185, 199, 19, 28, 186, 61, 163, 150, 178, 201,
            125, 236, 254, 196, 20, 190, 193, 88, 86, 136, 144, 48, 21, 227, 244, 228,
            153, 51, 41, 167, 147, 107, 226, 34, 82, 65, 116, 174, 180, 209, 97, 63,
            126, 175, 95, 92, 117, 166, 8, 108, 30, 33, 4, 121, 139, 29, 115, 140,
            80, 43, 168, 172, 161, 154, 24, 31, 156, 45, 192, 26, 64, 239, 220, 5,
            145, 210, 104, 219, 235, 151, 73, 22, 135, 237, 134, 165, 148, 197, 243, 111,
            11, 195, 35, 46, 77, 47, 90, 79, 234, 58, 245, 214, 75, 122, 109, 205,
            36, 94, 238, 187, 78, 200, 182, 123, 225, 87, 52, 62, 143, 224, 101, 16,
            221, 211, 171, 250, 102, 128, 74, 158, 240, 6, 40, 203, 124, 71, 253, 191,
            189, 106, 7, 160, 138, 2, 69, 213, 1, 99, 215, 142, 206, 44, 177, 70,
            230, 247, 68, 129, 27, 170, 76, 49, 255, 25, 233, 60, 204, 13, 10, 246,
            3, 118, 248, 37, 18, 50, 217, 152, 15, 218, 198, 103, 112, 159, 222, 127
        )

        init {
            // two packed blocks; every entry is preceded by its length
            var count = 0
            for ((packed, firstLength, blockKey) in listOf(Triple("", 9, 88), Triple("", 43, 49))) {
                var length = firstLength
                var pos = -1
                while (true) {
                    pos++
                    val chars = packed.substring(pos, pos + length).toCharArray()
                    for (j in chars.indices) {
                        chars[j] = (chars[j].code xor (blockKey xor SALTS[j % 7])).toChar()
                    }
                    stringTable[count++] = String(chars).intern()
                    pos += length
                    if (pos >= packed.length) break
                    length = packed[pos].code
                }
            }
        }

        // decodes an entry of the string table once and caches it
        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // The index is masked to 16 bits but must land in 0..21, otherwise the array access
            // throws.
            val index = (id xor key xor 0x4a22) and 0xffff
            if (stringCache[index] == null) {
                val chars = stringTable[index]!!.toCharArray()
                // KEY_BYTES has 256 entries, so masking the first char to its low byte always
                // gives a valid index.
                val shift = KEY_BYTES[chars[0].code and 0xff]
                val mixed = seed xor key
                // The even key is the low byte of mixed minus the shift, wrapped into 0..255; e.g.
                // low byte 10 and shift 30 gives -20, then 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) evenKey += 256
                // The odd key is derived the same way from the second byte of mixed.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) oddKey += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and then xored with the char
                        // just decoded, so each key depends on all earlier chars and decoding must
                        // run front to back.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Caching means each index is decoded once; later calls return the stored string
                // regardless of the seed passed.
                stringCache[index] = String(chars).intern()
            }
            return stringCache[index]!!
        }
    }

}
