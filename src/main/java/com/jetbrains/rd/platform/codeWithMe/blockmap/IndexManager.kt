/*
 * Keeps per-directory block maps on disk under a storage root, each held in a subfolder named by
 * getPathHash that holds a protobuf-encoded DirBlockMap index file and a companion file recording
 * the directory string. register builds and writes both files, get reads and decodes an index, and
 * getAllIndexes lists the storage subfolders, reads each companion file to recover its directory
 * and then calls get. isBlockMapExists compares the last-modified times of the files under a
 * directory with the index file's time and deletes the index once a file counts as changed. Many
 * branches depend on a flag from linkBoolean, which links a call site through a bootstrap method
 * in BootstrapHost and caches it in a shared AtomicReferenceArray cell per index; file-call
 * failures are passed through linkThrowable call sites before being thrown. String constants come
 * from decodeString, which unmasks entries of the table built in the companion init and caches the
 * results.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.ide.model.BootstrapHost
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import java.io.BufferedOutputStream
import java.io.File
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.io.path.getLastModifiedTime

/**
 * storagePath is the root that every index path is built under; all instances share the companion
 * string tables and the linkage cells.
 */
class IndexManager(private val storagePath: String) {
    companion object {
        /**
         * Filled once by the companion init, one slot per unpacked string; decodeString indexes
         * it, so any index it computes must stay below 32.
         */
        private val decodedStrings: Array<String?> = kotlin.arrayOfNulls<kotlin.String?>(32)
        /**
         * Parallel to decodedStrings and filled lazily, so each entry is unmasked at most once per
         * slot.
         */
        private val decodeCache: Array<String?> = kotlin.arrayOfNulls<kotlin.String?>(32)

        /**
         * 256 entries, read by decodeString at the low byte of a stored string's first character
         * to adjust both of its keys.
         */
        private val SWITCH_TABLE = intArrayOf(155, 63, 8, 184, 72, 136, 190, 86,
                        14, 130, 28, 15, 105, 3, 210, 33,
                        157, 12, 123, 26, 85, 83, 245, 145,
                        108, 187, 240, 17, 10, 19, 110, 235,
                        34, 48, 146, 71, 29, 254, 68, 122,
                        66, 226, 224, 149, 191, 142, 203, 78,
                        87, 135, 153, 60, 58, 195, 207, 9,
                        192, 67, 154, 213, 114, 255, 172, 79,
                        246, 50, 1, 220, 77, 178, 115, 7,
                        214, 171, 30, 118, 93, 49, 173, 243,
                        162, 55, 53, 62, 202, 6, 98, 182,
                        127, 140, 183, 35, 160, 2, 201, 116,
                        242, 40, 124, 241, 120, 238, 59, 161,
                        177, 174, 139, 51, 119, 80, 65, 181,
                        42, 250, 27, 170, 82, 47, 176, 175,
                        54, 221, 253, 134, 22, 132, 205, 248,
                        143, 251, 193, 88, 158, 64, 70, 5,
                        166, 218, 227, 31, 102, 125, 32, 152,
                        194, 106, 113, 249, 74, 199, 91, 159,
                        107, 163, 56, 188, 216, 112, 209, 233,
                        206, 198, 45, 230, 247, 46, 23, 24,
                        217, 211, 137, 95, 239, 101, 231, 167,
                        111, 128, 69, 144, 41, 0, 100, 96,
                        76, 103, 189, 13, 90, 164, 228, 148,
                        151, 222, 133, 252, 37, 215, 25, 212,
                        126, 200, 236, 4, 204, 229, 131, 223,
                        121, 44, 99, 208, 109, 150, 43, 168,
                        89, 57, 21, 81, 117, 234, 84, 97,
                        73, 18, 179, 39, 104, 94, 52, 232,
                        169, 138, 196, 92, 186, 38, 16, 165,
                        225, 61, 141, 147, 156, 129, 197, 180,
                        237, 11, 75, 36, 185, 20, 244, 219)
                        // Unpacks the string table: length-prefixed chunks of two packed strings, each chunk xor-masked
                        init {
                            // Next free slot in decodedStrings.
                            var count = 0
                            var encoded = ""
                            var encodedLength = "".length
                            // The first chunk has a fixed length; every later chunk length is read
                            // from the character just before that chunk.
                            var chunkLength = 11
                            var index = -1
                            // Each packed string has its own key: 89 for the first, 1 for the
                            // second.
                            var key = 89
                            var lastPart = false
                            while (true) {
                                index++
                                val chars = encoded.substring(index, index + chunkLength).toCharArray()
                                var pos = 0
                                do {
                                    // The mask cycles with period 7 over the position inside the
                                    // chunk and is combined with the packed string's key.
                                    val mask = when (pos % 7) {
                                        0 -> 110
                                        1 -> 111
                                        2 -> 112
                                        3 -> 66
                                        4 -> 53
                                        5 -> 112
                                        else -> 109
                                    }
                                    // Xor with the same value twice restores a character, so this
                                    // single step is the whole unmasking.
                                    chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
                                    pos++
                                } while (pos < chars.size)
                                decodedStrings[count++] = String(chars).intern()
                                // After this step index points at the length character of the next
                                // chunk; the loop's index++ then skips it. Example: the first
                                // chunk covers 0..10, index becomes 11, the length is read at 11
                                // and the next chunk starts at 12.
                                index += chunkLength
                                if (index < encodedLength) {
                                    chunkLength = encoded[index].code
                                    continue
                                }
                                // Both packed strings have been consumed once lastPart is set, so
                                // the loop ends here.
                                if (lastPart) break
                                // Switches to the second packed string, with its own first-chunk
                                // length and key.
                                encoded = ""
                                encodedLength = "".length
                                chunkLength = 15
                                index = -1
                                key = 1
                                lastPart = true
                            }
                        }
    }

    init {
        // When the flag is true the storage root is created if missing; when false the constructor
        // touches no files.
        val guard = linkBoolean(0, 3989899535476168514L, 99153928729680L)
        val path: Path = Paths.get(storagePath)
        if (guard) {
            val missing = try {
                Files.notExists(path)
            } catch (e: RuntimeException) {
                // A runtime failure of the existence check is passed through two call sites before
                // being thrown.
                throw linkRuntimeFailure(2, 3, e, 4026397976639304785L, 99153928729680L)
            }
            if (missing) {
                try {
                    Files.createDirectories(path)
                } catch (e: RuntimeException) {
                    throw linkThrowable(3, e, 4026397976639304785L, 99153928729680L)
                }
            }
        }
    }

    /**
     * Returns the DirBlockMap that was written to the index for dir, or an existing one when the
     * flag is false and the stored index is still current.
     */
    fun register(dir: String): DirBlockMap {
        val guard = linkBoolean(4, -5179652699091908297L, 3709974133521L)
        val blockMapExists = try {
            isBlockMapExists(dir)
        } catch (e: Throwable) {
            // Any failure of the staleness check goes through both linked call sites, and the
            // result is thrown.
            throw linkFailure(5, 6, e, -5142553522433393904L, 3709974133521L)
        }
        // With the flag true, a current index rejects the directory; with it false a current index
        // is returned and a missing directory is rejected instead.
        val rejectDir = if (guard) {
            blockMapExists
        } else {
            try {
                if (blockMapExists) return get(dir)
            } catch (e: Throwable) {
                throw linkThrowable(6, e, -5142553522433393904L, 3709974133521L)
            }
            try {
                Files.notExists(Paths.get(dir))
            } catch (e: Throwable) {
                throw linkThrowable(7, e, -5142553522433393904L, 3709974133521L)
            }
        }
        // the rejection itself is handed to the call site as well
        try {
            // The error message is two decoded strings with dir between them.
            if (rejectDir) throw RuntimeException(decodeString(-877644720 + (-17884 and 65535), 877644720 - (-17633 and 65535), 3709974133521L.toInt()) + dir +
                    decodeString(-877644720 + (-17881 and 65535), 877644720 - (-14908 and 65535), 3709974133521L.toInt()))
        } catch (e: Throwable) {
            throw linkThrowable(8, e, -5142553522433393904L, 3709974133521L)
        }

        // This value is the one encoded into the index and returned.
        val dirBlockMap = createDirBlockMap(dir)
        val pathToIndex = getPathToIndex(dir)
        val parentExists = try {
            Files.exists(pathToIndex.parent)
        } catch (e: Throwable) {
            throw linkThrowable(9, e, -5142553522433393904L, 3709974133521L)
        }
        // With the flag true, createIndex follows whether the parent folder exists; with it false
        // the parent is created first and createIndex means the index file is absent.
        val createIndex = if (guard) {
            parentExists
        } else {
            if (!parentExists) {
                Files.createDirectories(pathToIndex.parent)
            }
            try {
                Files.notExists(pathToIndex)
            } catch (e: Throwable) {
                throw linkThrowable(10, e, -5142553522433393904L, 3709974133521L)
            }
        }
        try {
            if (createIndex) {
                Files.createFile(pathToIndex)
            }
        } catch (e: Throwable) {
            throw linkThrowable(11, e, -5142553522433393904L, 3709974133521L)
        }

        // Files.newOutputStream with no options creates or truncates the file, so any earlier
        // index contents are replaced.
        val output = Files.newOutputStream(pathToIndex)
        // With the flag true the stream is cast and used as is; otherwise it is wrapped by
        // buffered().
        val buffered = if (guard) output as BufferedOutputStream else output.buffered()
        buffered.use {
            it.write(ProtoBuf.encodeToByteArray(dirBlockMap))
        }

        // The companion file sits beside the index; getAllIndexes resolves the same decoded name
        // to find it again.
        val pathFile = pathToIndex.parent.resolve(decodeString(-877644720 + (-17876 and 65535), -877644720 + (-24075 and 65535), 3709974133521L.toInt()))
        if (!guard) {
            try {
                if (Files.notExists(pathFile)) Files.createFile(pathFile)
            } catch (e: Throwable) {
                throw linkThrowable(15, e, -5142553522433393904L, 3709974133521L)
            }
        }
        // Kotlin's toByteArray defaults to UTF-8, matching the charset getAllIndexes uses to read
        // this file back.
        Files.newOutputStream(pathFile).use {
            it.write(dir.toByteArray())
        }
        return dirBlockMap
    }

    /**
     * Results are keyed by directory string, so a duplicate entry in dirs registers again and
     * keeps the later map.
     */
    fun register(dirs: List<String>): Map<String, DirBlockMap> {
        val guard = linkBoolean(16, -1472693816807175277L, 90797176645761L)
        val blockMaps: MutableMap<String, DirBlockMap> = mutableMapOf()
        for (dir in dirs) {
            val blockMap = register(dir)
            // When the flag is false the method returns right after the first registration, with
            // the map still empty.
            if (!guard) return blockMaps
            blockMaps[dir] = blockMap
        }
        return blockMaps
    }

    fun get(dir: String): DirBlockMap {
        // Only with the flag true is the index checked for staleness, and a missing or stale index
        // raises an error naming dir.
        if (linkBoolean(18, 6797770429802020426L, 46602311851352L)) {
            val exists = try {
                isBlockMapExists(dir)
            } catch (e: Throwable) {
                throw linkThrowable(20, e, 6838949048509177177L, 46602311851352L)
            }
            if (!exists) throw RuntimeException(
                decodeString(1916636610 + 31341, 1916636610 + 32384, 46602311851352L.toInt()) +
                        dir +
                        ""
            )
        }
        // Reads the whole index file and decodes it with ProtoBuf; a missing file fails here with
        // the stream's exception.
        val binary = getPathToIndex(dir).toFile().inputStream().use { it.readAllBytes() }
        return ProtoBuf.decodeFromByteArray(binary)
    }

    fun getAllIndexes(): Map<String, DirBlockMap> {
        // File.list returns null when the root is not a readable directory; a null names,
        // including the flag-false case, makes the !! below throw NullPointerException.
        val names = if (linkBoolean(21, 2152084203948260801L, 34619586911955L)) {
            try {
                File(storagePath).list()
            } catch (e: Throwable) {
                throw linkThrowable(22, e, 2117790177177034450L, 34619586911955L)
            }
        } else {
            null
        }
        return names?.map {
            // Each subfolder's companion file gives back the original directory string, and get
            // then recomputes the index path from it.
            val dir = File(storagePath, it).resolve(decodeString(-877644720 + (-17876 and 65535), -877644720 + (-24075 and 65535), 3709974133521L.toInt())).inputStream().use { it.readAllBytes() }.toString(charset = StandardCharsets.UTF_8)
            Pair(dir, this.get(dir))
        }!!.toMap()
    }

    /**
     * Answers whether the index for dir exists and no file under dir counts as changed since it
     * was written; a changed index is deleted as a side effect.
     */
    private fun isBlockMapExists(dir: String): Boolean {
        val guard = linkBoolean(23, -1105200944769314635L, 48147903017895L)
        val dirBlockMapPath = getPathToIndex(dir)
        if (guard) {
            val exists = try {
                Files.exists(dirBlockMapPath)
            } catch (e: RuntimeException) {
                throw linkRuntimeFailure(24, 25, e, -1146216386918665306L, 48147903017895L)
            }
            if (!exists) return false
        }

        // The index file's own modification time is the reference every file is compared with.
        val dirBlockMapTime = dirBlockMapPath.getLastModifiedTime()
        var modified = false
        // walkTopDown also yields dir itself, so the directory's own timestamp is compared too.
        for (file in File(dir).walkTopDown()) {
            val fileModifyTime = file.toPath().getLastModifiedTime()
            var compared = fileModifyTime.compareTo(dirBlockMapTime)
            // With the flag true only files newer than the index count; older ones are treated as
            // equal.
            if (guard) compared = if (compared > 0) 1 else 0
            if (compared != 0) {
                // without the guard the scan never gets past a file whose time differs
                while (!guard) {
                }
                modified = true
                break
            }
        }

        // With the flag false the method reports no current index once the scan has finished.
        if (!guard) return false

        // Deleting the stale index lets a following register write a fresh one instead of
        // rejecting the directory.
        if (modified) {
            try {
                Files.delete(dirBlockMapPath)
            } catch (e: RuntimeException) {
                throw linkThrowable(27, e, -1146216386918665306L, 48147903017895L)
            }
        }

        return !modified
    }

    /**
     * The folder is getPathHash(dir) under storagePath, and the file name inside it is one fixed
     * decoded string.
     */
    private fun getPathToIndex(dir: String): Path {
        val path = getPathHash(dir)
        return Paths.get(storagePath, path).resolve(decodeString(1429973700 + (-3351 and 65535), 1430104770 - (-2237 and 65535), 42530196211923L.toInt()))
    }
    /**
     * Holds the outcome of one linking attempt: either the linked value or the LinkageError it
     * failed with.
     */
    private class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {
        companion object {
            /**
             * One cell per call-site index; cell 1 holds the bootstrap handle, and several indices
             * are shared by calls that use the same method type.
             */
            val cells: AtomicReferenceArray<CallSiteLinkage?> =
                AtomicReferenceArray<CallSiteLinkage?>(30)

            fun keep(
                cell: Int,
                value: Any?,
                error: LinkageError?
            ): CallSiteLinkage? {
                // compareAndSet keeps the first stored outcome, and reading the cell back makes
                // racing threads all use that same one.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)
            }

            /**
             * Maps a reflective failure to the matching LinkageError subtype, reusing the cause
             * when it already is one.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                if (thrown.cause is LinkageError) return thrown.cause as LinkageError
                var linkage: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) linkage = IllegalAccessError(thrown.message)
                if (thrown is NoSuchMethodException) linkage = NoSuchMethodError(thrown.message)
                if (thrown is NoSuchFieldException) linkage = NoSuchFieldError(thrown.message)
                // The cause is kept so the original reflective failure stays visible in the trace.
                linkage.initCause((if (thrown.cause == null) thrown else thrown.cause))
                return linkage
            }

            /**
             * Rethrows at once; the declared return type lets callers write throw pass(...).
             */
            fun pass(thrown: Throwable): Throwable {
                throw thrown
            }

            /**
             * Invokes the bootstrap with the given arguments and accepts only a CallSite whose
             * target type equals the MethodType passed third.
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) throw ClassCastException()
                    if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                    return made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Requires a bootstrap taking a Lookup first and at least two parameters, then passes
             * its result through an identity handle for the Class given as the third argument.
             */
            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                    ) throw BootstrapMethodError()
                    return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }
        }

        /**
         * A stored error is thrown on every call, so a failed link fails each later use the same
         * way.
         */
        fun get(): Any? {
            if (error != null) throw error
            return value
        }
    }

    /**
     * Looks up the static bootstrap method in BootstrapHost with the type0 signature once and
     * caches it in cell 1.
     */
    private fun link0(): MethodHandle {
        var linked = CallSiteLinkage.cells.get(1)
        if (linked == null) {
            linked = try {
                CallSiteLinkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(BootstrapHost::class.java, "", type0()),
                    null
                )
            } catch (thrown: ReflectiveOperationException) {
                CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(thrown))
            } catch (thrown: LinkageError) {
                CallSiteLinkage.keep(1, null, thrown)
            }
        }
        return linked!!.get() as MethodHandle
    }

    // Links the call site kept in the given cell on first use and asks it for a flag
    private fun linkBoolean(publicIndex: Int, p0: Long, p1: Long): Boolean {
        // Cell publicIndex caches the linked site, so the bootstrap runs only the first time this
        // index is used.
        var linked = CallSiteLinkage.cells.get(publicIndex)
        if (linked == null) {
            linked = try {
                CallSiteLinkage.keep(
                    publicIndex,
                    CallSiteLinkage.site(link0(), MethodHandles.lookup(), "", type1()),
                    null
                )
            } catch (thrown: LinkageError) {
                CallSiteLinkage.keep(publicIndex, null, thrown)
            }
        }
        try {
            // invokeExact needs the exact type (long, long) to boolean, which is type1, checked by
            // site.
            return (linked!!.get() as CallSite).target.invokeExact(p0, p1) as Boolean
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    // Links the call site kept in the given cell on first use and hands it a failure to rethrow
    private fun linkThrowable(publicIndex: Int, p0: Any, p1: Long, p2: Long): Throwable {
        var linked = CallSiteLinkage.cells.get(publicIndex)
        if (linked == null) {
            linked = try {
                CallSiteLinkage.keep(
                    publicIndex,
                    CallSiteLinkage.site(link0(), MethodHandles.lookup(), "", type2()),
                    null
                )
            } catch (thrown: LinkageError) {
                CallSiteLinkage.keep(publicIndex, null, thrown)
            }
        }
        try {
            // The target takes (Object, long, long) and returns a Throwable, matching type2;
            // callers throw what comes back.
            return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as Throwable
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    // Hands a failure to the first call site; whatever it yields or throws goes on to the second
    private fun linkFailure(firstIndex: Int, secondIndex: Int, e: Throwable, p1: Long, p2: Long): Throwable {
        val passed = try {
            linkThrowable(firstIndex, e, p1, p2)
        } catch (thrown: Throwable) {
            thrown
        }
        // Both a returned and a thrown result of the first site are handed to the second site.
        return linkThrowable(secondIndex, passed, p1, p2)
    }

    // Like linkFailure, but only a runtime exception from the first call site goes on to the second
    private fun linkRuntimeFailure(firstIndex: Int, secondIndex: Int, e: RuntimeException, p1: Long, p2: Long): Throwable {
        val passed = try {
            linkThrowable(firstIndex, e, p1, p2)
        } catch (thrown: RuntimeException) {
            thrown
        }
        // A non-runtime result from the first site is returned without reaching the second site.
        return if (passed is RuntimeException) linkThrowable(secondIndex, passed, p1, p2) else passed
    }

    /**
     * Returns its argument unchanged.
     */
    private fun passThroughThrowable(e: Throwable): Throwable {
        return e
    }

    private fun decodeString(constantPoolSize: Int, xorConst1: Int, xorConst2: Int): String {
        // The slot comes from the first and third arguments xored with a constant, masked to 16
        // bits; it must land in 0..31.
        val decodeStringIdx = (constantPoolSize xor xorConst2 xor 21856) and 65535
        if (decodeCache[decodeStringIdx] == null) {
            val chars = decodedStrings[decodeStringIdx]!!.toCharArray()
            // The table value is chosen by the low byte of the stored string's first character.
            val switchIdx = SWITCH_TABLE[chars[0].toInt() and 255]
            var key1 = (xorConst1 xor xorConst2)
            var key2 = (xorConst1 xor xorConst2)
            // key1 is the low byte of the combined key minus the table value, wrapped into 0..255;
            // for example a low byte of 10 and a table value of 30 give -20, then 236.
            key1 = ((key1 and 255) - switchIdx)
            if (key1 < 0) {
                key1 += 256
            }
            // key2 is worked out the same way from the second byte of the combined key.
            key2 = (((key2 and 65535) ushr 8) - switchIdx)
            if (key2 < 0) {
                key2 += 256
            }
            var i = 0
            while (i < chars.size) {
                val char = chars[i]
                // Even positions use key1 and odd positions key2, each key being replaced by the
                // unmasked character xored with the key rotated left by five bits within a byte,
                // so decoding has to run in order from position zero.
                if (i % 2 == 0) {
                    chars[i] = (char.toInt() xor key1).toChar()
                    key1 = chars[i].toInt() xor ((key1 shl 5) or (key1 ushr 3)) and 255
                } else {
                    chars[i] = (char.toInt() xor key2).toChar()
                    key2 = chars[i].toInt() xor ((key2 shl 5) or (key2 ushr 3)) and 255
                }
                i++
            }
            // Interned and cached under the same slot, so later calls with the same arguments
            // return this string without unmasking again.
            decodeCache[decodeStringIdx] = String(chars).intern()
        }
        return decodeCache[decodeStringIdx]!!
    }

    /**
     * Bootstrap signature: (Lookup, String, MethodType) returning CallSite, used by link0 to find
     * the method.
     */
    private fun type0(): MethodType {
        return java.lang.invoke.MethodType.methodType(
            java.lang.invoke.CallSite::class.java,
            arrayOf<Class<*>>(
                java.lang.invoke.MethodHandles.Lookup::class.java,
                String::class.java,
                java.lang.invoke.MethodType::class.java
            )
        )
    }

    /**
     * Type of the failure-passing call sites, (Object, long, long) to Throwable, matching the
     * invokeExact in linkThrowable.
     */
    private fun type2(): MethodType {
        return java.lang.invoke.MethodType.methodType(
            Throwable::class.java,
            arrayOf<Class<*>>(
                Any::class.java,
                java.lang.Long.TYPE,
                java.lang.Long.TYPE
            )
        )
    }

    /**
     * Type of the flag call sites, (long, long) to boolean, matching the invokeExact in
     * linkBoolean.
     */
    private fun type1(): MethodType {
        return java.lang.invoke.MethodType.methodType(
            java.lang.Boolean.TYPE,
            arrayOf<Class<*>>(
                java.lang.Long.TYPE,
                java.lang.Long.TYPE
            )
        )
    }
}
