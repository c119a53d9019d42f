/*
 * Shared flow for an action that collects logs into a file on a background task with progress,
 * after an optional warning dialog; subclasses supply the collection and a product name. runAction
 * runs on the dispatch thread and temporarily sets the client id service's value to the local
 * client id, or to null when that id is not valid. It then shows the confirmation, decides whether
 * clients are asked, and starts collectLogs under the application lifetime. The earlier value is
 * put back in a finally block. Message keys and the notification group id come from an encoded
 * string table in the companion, which is unpacked once and decoded lazily through a per-index
 * cache.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.startUnderBackgroundProgressAsync
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.lifetime
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.annotations.Nls
import java.io.File
import java.util.concurrent.CompletableFuture

abstract class CodeWithMeCollectZippedLogsActionBase : AnAction(), DumbAware {
  /**
   * Keyed by the runtime class, so log entries carry the concrete subclass name.
   */
  private val logger: Logger = Logger.getInstance(javaClass)

  /**
   * Runs inside the background progress task started by runAction, and its return value completes
   * the future that runAction hands back.
   */
  abstract fun collectLogs(project: Project?, indicator: ProgressIndicator, collectClientLogs: Boolean): File?

  @Nls
  abstract fun getProductName(project: Project?): String

  /**
   * Both confirmations are enabled; whether the future succeeds or fails, the only follow-up is a
   * trace of the event.
   */
  override fun actionPerformed(e: AnActionEvent) {
    runAction(e.project, true, true).handleAsync { _, _ ->
      logger.trace(e.toString())
    }
  }

  /**
   * Must be called on the dispatch thread. It returns an already completed null future when the
   * user cancels the warning; otherwise the future completes with the result of collectLogs.
   */
  fun runAction(project: Project?, askAboutSensitiveData: Boolean, askAboutClients: Boolean): CompletableFuture<File?> {
    application.assertIsDispatchThread()
    // Only the low 32 bits of the long literal are kept; this key is mixed with every id and salt
    // pair passed to decodeString below.
    val stringKey = 50396923979449L.toInt()

    val localCwmClientId = ClientId.localId
    val cwmClientIdService = ClientId.cachedService
    // Three outcomes: null when there is no service, null plus an optional stack trace when the
    // local id is not valid, and the local id's value otherwise.
    val decodedId = if (cwmClientIdService == null) {
      null
    }
    else if (!cwmClientIdService.isValid(localCwmClientId)) {
      val clientIdLogger = ClientId.clientIdLogger
      if (clientIdLogger.isTraceEnabled) {
        clientIdLogger.trace(decodeString(222294720 - 26116, -222294720 - -4269, stringKey) + localCwmClientId +
                             decodeString(222294720 - 26115, -222294720 - -20834, stringKey) + Throwable().fillInStackTrace())
      }
      null
    }
    else {
      localCwmClientId?.value
    }
      
    // Saved before the swap so the finally block can restore it.
    val originId = cwmClientIdService?.clientIdValue
    
    try {
      // without a client id service the client id is left untouched
      cwmClientIdService?.clientIdValue = decodedId
      
      // The first element is always project; the branches differ only in that cancelling the
      // dialog leaves early.
      val pair = if (askAboutSensitiveData) {
        val answer = Messages.showOkCancelDialog(project,
                                              IdeBundle.message(
                                                if (cwmClientIdService != null) decodeString(222294720 - 26126, 222294720 - 11778, stringKey)
                                                else decodeString(222294720 - 26117, -222294720 - -18896, stringKey)),
                                              IdeBundle.message(
                                                if (cwmClientIdService != null) decodeString(222294720 - 26125, -222294720 - 2488, stringKey)
                                                else decodeString(222294720 - 26120, 222294720 - 3125, stringKey)),
                                              CommonBundle.getOkButtonText(), CommonBundle.getCancelButtonText(),
                                              Messages.getWarningIcon())

        if (answer == Messages.OK) {
          project to askAboutClients
        }
        else { 
          // Leaving here still runs the finally block, so the client id value is restored on
          // cancel too.
          return CompletableFuture.completedFuture(null)
        }
      }
      else {
        project to askAboutClients
      }

      val proj = pair.first

      // clients are only asked when the project has a non-empty user list
      val askClients = if (pair.second) {
        // With askAboutClients set, the result is true only for a non-null project whose user list
        // is non-empty, so a null project gives false. With askAboutClients cleared, true is
        // passed.
        project?.let { UserManager.getInstance(it).users.toList() }?.isNotEmpty() == true
      }
      else true

      val progressTitle = IdeBundle.message(
        if (cwmClientIdService != null) decodeString(222294720 - 26127, -222294720 - -2046, stringKey)
        else decodeString(222294720 - 26114, -222294720 - -24676, stringKey))
      
      // The finally block runs as soon as the task has been started, not when it ends, so the
      // swapped client id covers the dialog and the task start.
      return application.lifetime.startUnderBackgroundProgressAsync(progressTitle, true) {
        collectLogs(proj, indicator, askClients)
      }.asCompletableFuture()
    } finally {
      // Runs on normal return, on cancel and on exceptions from the dialog or the task start.
      cwmClientIdService?.clientIdValue = originId
    }
  }

  companion object {
    // xor masks applied to the packed string chunks, chosen by char position
    private val CHUNK_MASKS = intArrayOf(87, 84, 23, 58, 36, 42, 58)

    // maps the first char of an encoded string to the shift of both key bytes
    private val BYTE_PERMUTATION = intArrayOf(
      218, 104, 137, 210, 112, 31, 70, 208, 151, 20,
      82, 18, 19, 243, 1, 66, 122, 238, 215, 220,
      141, 14, 73, 140, 177, 169, 3, 152, 147, 231,
      222, 40, 37, 129, 167, 75, 98, 61, 33, 195,
      162, 138, 32, 239, 102, 207, 124, 213, 233, 83,
      21, 150, 240, 89, 196, 15, 200, 194, 174, 186,
      202, 43, 121, 80, 234, 62, 71, 58, 237, 184,
      159, 30, 65, 188, 173, 144, 149, 8, 212, 22,
      48, 201, 57, 117, 136, 156, 180, 182, 91, 77,
      131, 113, 254, 191, 94, 126, 241, 84, 53, 193,
      235, 10, 54, 185, 249, 101, 27, 161, 99, 29,
      36, 227, 244, 175, 74, 63, 154, 226, 11, 252,
      251, 157, 164, 221, 46, 79, 26, 23, 148, 224,
      153, 133, 216, 118, 16, 110, 69, 108, 170, 232,
      24, 246, 95, 230, 130, 64, 25, 228, 181, 120,
      203, 13, 179, 56, 135, 92, 236, 198, 119, 205,
      85, 115, 88, 219, 51, 160, 114, 253, 176, 81,
      78, 190, 47, 158, 50, 206, 39, 214, 86, 7,
      52, 225, 127, 229, 189, 125, 103, 128, 211, 146,
      145, 166, 192, 9, 12, 87, 172, 178, 17, 217,
      142, 6, 168, 242, 250, 100, 255, 55, 209, 171,
      245, 97, 165, 35, 68, 38, 67, 49, 109, 143,
      42, 93, 45, 76, 2, 155, 223, 106, 163, 59,
      139, 28, 199, 4, 0, 111, 60, 44, 132, 247,
      187, 107, 183, 116, 248, 134, 96, 105, 5, 90,
      41, 123, 72, 204, 34, 197)

    /**
     * Declared before NOTIFICATION_GROUP_ID on purpose: companion properties initialize in order,
     * and that initializer calls decodeString, which reads this table and the cache.
     */
    private val packedStrings: Array<String?> = unpackStringTable()
    /**
     * Cache with one slot per table entry, filled by decodeString on first use of an index.
     */
    private val decodedStrings = arrayOfNulls<String>(15)

    /**
     * Decoded once during companion initialization and exposed as a plain static field for Java
     * callers.
     */
    @JvmField
    val NOTIFICATION_GROUP_ID: String = decodeString(1307590151, -1307593588, 66291512628234L.toInt())

    /**
     * Each character is xored with the block base combined with CHUNK_MASKS at its position modulo
     * 7. For example, position 9 uses mask index 2.
     */
    private fun unpackStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(15)
      var count = 0
      // each block starts with a chunk of fixed length, every later chunk is preceded by its length char
      for ((data, firstLength, base) in listOf(Triple("", 22, 38), Triple("", 5, 94))) {
        var offset = 0
        var length = firstLength
        while (true) {
          val chars = data.substring(offset, offset + length).toCharArray()
          for (position in chars.indices) {
            chars[position] = (chars[position].code xor (base xor CHUNK_MASKS[position % 7])).toChar()
          }
          // count is shared by both blocks, so the second block's strings follow the first block's
          // in the table.
          table[count++] = String(chars).intern()
          offset += length
          if (offset >= data.length) break
          // The character's code gives the next chunk length; the offset then moves past that
          // length character.
          length = data[offset].code
          offset++
        }
      }
      return table
    }

    /**
     * Maps id xor key xor a fixed constant to a 16-bit table index, and returns the cached string
     * when there is one.
     */
    private fun decodeString(id: Int, salt: Int, key: Int): String {
      val index = (id xor key xor 0xffffea03.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = packedStrings[index]!!.toCharArray()
      val shift = BYTE_PERMUTATION[chars[0].code and 0xff]
      val mixed = salt xor key
      // salt xor key gives two key bytes, each reduced by the shift and wrapped into 0..255. For
      // example, a low byte of 10 with a shift of 20 gives 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // even and odd positions use separate rolling keys fed by the decoded chars
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The or of ushr 3 and shl 5, masked to 0xff, rotates the 8-bit key right by 3 (1
          // becomes 32). It is then xored with the just-decoded character, so each later key
          // depends on earlier output.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
