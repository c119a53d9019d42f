/*
 * Lists the IPv4 TCP ports that given Windows processes are listening on. getPortsOfPids queries
 * the IP helper API for the listener table with owning pids in two steps: first for the needed
 * buffer size, then for the rows, retrying while the table outgrows the buffer. Rows owned by a
 * requested pid become ListeningPort values once their address and port are converted from network
 * byte order. Log and error texts come from a companion-held table of stored strings, which
 * decodeString decodes on first use and caches per slot.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortListeningOptions
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.sun.jna.Memory
import com.sun.jna.platform.win32.IPHlpAPI
import com.sun.jna.platform.win32.WinError
import com.sun.jna.ptr.IntByReference
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class WindowsPortForwardingProcessWatcher(
  pid: Long,
  handler: ListeningPortHandler,
  options: PortListeningOptions,
) : PortForwardingProcessWatcher(pid, handler, options) {
  init {
    // require throws IllegalArgumentException with the decoded message on any other OS, so the IP
    // helper calls below are only reached on Windows.
    require(SystemInfoRt.isWindows) { decodeString(568405117, -568401694, -568420339) }
  }

  companion object {
    // xor masks applied to the characters of each stored segment, by position modulo 7
    private val segmentMask = intArrayOf(116, 6, 3, 124, 12, 8, 27)

    // per-string shift, selected by the first character of the stored string
    private val decodeShifts = intArrayOf(
      75, 228, 37, 167, 182, 177, 152, 255, 254, 109, 181, 222, 52, 153, 130, 246,
      21, 143, 71, 12, 202, 99, 195, 47, 34, 146, 139, 77, 176, 165, 172, 104,
      239, 150, 174, 54, 86, 198, 194, 106, 117, 188, 42, 173, 0, 48, 218, 11,
      225, 63, 25, 192, 87, 90, 60, 9, 32, 116, 85, 93, 15, 216, 179, 88,
      180, 189, 76, 13, 67, 169, 20, 148, 134, 45, 253, 155, 252, 57, 35, 16,
      29, 206, 210, 191, 140, 247, 56, 136, 26, 220, 175, 69, 65, 183, 241, 59,
      44, 157, 55, 203, 151, 233, 17, 128, 66, 4, 98, 245, 119, 122, 187, 127,
      161, 19, 208, 164, 184, 205, 170, 2, 190, 224, 82, 212, 41, 112, 223, 30,
      74, 171, 70, 196, 219, 131, 242, 31, 23, 121, 68, 62, 94, 100, 96, 33,
      83, 61, 197, 244, 240, 51, 142, 118, 125, 3, 229, 207, 24, 149, 78, 108,
      110, 213, 166, 84, 201, 73, 248, 123, 159, 81, 8, 186, 46, 22, 80, 101,
      221, 124, 53, 43, 185, 14, 92, 238, 156, 158, 1, 168, 107, 95, 103, 50,
      97, 39, 226, 89, 133, 249, 114, 178, 58, 36, 217, 163, 72, 111, 91, 199,
      138, 135, 215, 18, 251, 79, 64, 102, 211, 193, 10, 5, 204, 49, 113, 234,
      235, 40, 105, 237, 115, 162, 132, 243, 7, 120, 27, 230, 160, 227, 126, 147,
      38, 200, 6, 231, 144, 141, 137, 154, 129, 145, 214, 28, 236, 250, 232, 209,
    )

    /**
     * Built once when the companion initialises. decodeString indexes it by slot, so every slot it
     * computes must fall below the number of strings read here.
     */
    private val encodedStrings: Array<String> = readEncodedStrings()
    /**
     * A null entry means that slot has not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(11)

    private val logger: Logger = PortForwardingProcessWatcher.logger

    // Each blob is a run of length-prefixed segments; the first segment's length is given separately.
    private fun readEncodedStrings(): Array<String> {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      // Each triple holds a blob, the length of its first segment and a key. The key is xored with
      // segmentMask by character position, and results fill strings in order across both blobs.
      for ((blob, firstLength, key) in listOf(Triple("", 7, 59), Triple("", 14, 96))) {
        var start = 0
        var length = firstLength
        while (true) {
          val chars = blob.substring(start, start + length).toCharArray()
          var j = 0
          do {
            chars[j] = (chars[j].code xor (key xor segmentMask[j % 7])).toChar()
            j++
          } while (j < chars.size)
          strings[count++] = String(chars).intern()
          start += length
          if (start >= blob.length) {
            break
          }
          // After each segment, the next blob character gives the length of the following segment
          // and is then skipped.
          length = blob[start].code
          start++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    // Decodes a stored string once and caches it.
    private fun decodeString(encodedIndex: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of encodedIndex xor key xor a fixed mask, so all three
      // arguments together select the entry.
      val slot = (encodedIndex xor key xor 0xffffb472.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot].toCharArray()
        val shift = decodeShifts[chars[0].code and 0xff]
        val mixed = seed xor key
        // Separate running keys for even and odd positions start from the low and second bytes of
        // seed xor key, each minus the shift and wrapped into 0..255.
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // After each character, the key is rotated right by 3 bits within a byte and xored
            // with the decoded character, so each output depends on all earlier characters of the
            // same parity.
            even = ((even ushr 3 or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = ((odd ushr 3 or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  override fun getPortsOfPids(
    pids: Set<Long>,
  ): Set<ListeningPort> {
    val tableSize = IntByReference()
    // These are the IPv4 address family and the table class for listening sockets with owning pid.
    val AF_INET = 2
    val TCP_TABLE_OWNER_PID_LISTENER = 3

    // First call to get the size of the table
    var ret = IPHlpAPI.INSTANCE.GetExtendedTcpTable(
      null,
      tableSize,
      false,
      AF_INET,
      TCP_TABLE_OWNER_PID_LISTENER,
      0
    )
    when (ret) {
      // With a null buffer, the size query reports insufficient buffer, and that outcome is not
      // logged.
      WinError.ERROR_INSUFFICIENT_BUFFER -> {}
      WinError.ERROR_INVALID_PARAMETER -> {
        logger.error(decodeString(-1994308399, -1994318104, 1994322087))
        return mutableSetOf()
      }
      else -> {
        // Any other code is only logged with the code appended; the method still goes on to read
        // the table.
        logger.warn(decodeString(-1994308400, -1994312859, 1994322087) + ret)
      }
    }

    // Second call to get the actual table
    var length = tableSize.value
    outer@ while (true) {
      val memory = Memory(length.toLong())
      ret = IPHlpAPI.INSTANCE.GetExtendedTcpTable(memory, tableSize, false, AF_INET, TCP_TABLE_OWNER_PID_LISTENER, 0)
      when (ret) {
        WinError.ERROR_INVALID_PARAMETER -> {
          logger.error(decodeString(-1994308397, -1994307458, 1994322087))
          return mutableSetOf()
        }
        WinError.ERROR_INSUFFICIENT_BUFFER -> {}
        else -> {
          logger.warn(decodeString(-1994308398, 1994299925, 1994322087) + ret)
        }
      }
      // If the table grew between calls, tableSize now holds the larger size, so the loop
      // allocates again and retries; otherwise this buffer is parsed.
      if (length < tableSize.value) {
        length = tableSize.value
        continue@outer
      }
      val tcpTable = IPHlpAPI.MIB_TCPTABLE_OWNER_PID(memory)
      val result: MutableSet<ListeningPort> = mutableSetOf()

      // Only rows owned by a pid in pids are kept, and equal ListeningPort values collapse in the
      // set.
      for (i in 0 until tcpTable.dwNumEntries) {
        val row = tcpTable.table[i]

        try {
          val owningPid = row.dwOwningPid.toLong()
          if (owningPid in pids) {
            val localAddress = row.dwLocalAddr
            var addressBytes = ByteBuffer.allocate(4).putInt(localAddress).array()
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
              addressBytes = addressBytes.reversedArray() // Адрес хранится в сетевом порядке байт (big-endian)
            }
            val address = Inet4Address.getByAddress(addressBytes)

            val localPort = row.dwLocalPort
            var portBytes = ByteBuffer.allocate(4).putInt(localPort).array()
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
              portBytes = portBytes.reversedArray() // port хранится в сетевом порядке байт (big-endian)
            }
            // The port sits in the first two bytes in network order. For 8080 the int reads as
            // 0x901F, the reversed bytes are 0x1F,0x90,0,0, and 31 * 256 + 144 gives 8080.
            val port = portBytes[0].toUByte().toUInt() * 256u + portBytes[1].toUByte().toUInt()

            result += ListeningPort(InetSocketAddress(address.hostAddress, port.toInt()), PortType.TCP, owningPid)
          }
        } catch (e: Exception) {
          // A row that fails to convert is logged with its contents and skipped, so the remaining
          // rows are still reported.
          logger.warn(decodeString(-1994308385, -1994296329, 1994322087) + row, e)
        }
      }
      return result
    }
  }
}
