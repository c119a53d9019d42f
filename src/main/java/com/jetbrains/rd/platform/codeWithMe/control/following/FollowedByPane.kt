/*
 * Shows who is following the local user as a label naming the first follower, plus an optional
 * count label whose tooltip lists the other followers. Assigning `followers` is what drives the
 * display: it recolours the panel, sets both labels' text and visibility, and builds the tooltip.
 * Every message key and HTML fragment comes from a per-class string table that the companion
 * object unpacks once and then decodes entry by entry through `decryptString`, caching each
 * result.
 */
package com.jetbrains.rd.platform.codeWithMe.control.following

import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.ExperimentalUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.control.getBackgroundColor
import com.jetbrains.rd.platform.codeWithMe.toolbar.CodeWithMeUsersGroup
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

internal class FollowedByPane : StatePane {
  private val plusLabel = JLabel()
  private val label = JLabel()
  /**
   * The name label comes before the count label, so the count appears after the first follower's
   * name.
   */
  private val panel: JPanel = createPane().apply {
    add(label)
    add(plusLabel)
  }

  /**
   * Only under the new UI do both labels get the fixed text colour; otherwise they keep their
   * default foreground.
   */
  init {
    if (ExperimentalUI.isNewUI()) {
      label.foreground = NEW_UI_TEXT_COLOR
      plusLabel.foreground = NEW_UI_TEXT_COLOR
    }
  }

  override val view: JComponent = panel

  var followers: List<RdUserModel>? = null
    set(value) {
      field = value
      // A null or empty list is stored but returns early, so the labels keep whatever they showed
      // for the previous list.
      val followers = field ?: return
      if (followers.isEmpty()) return
      val stringKey = 43853289473923L.toInt()

      val first = followers[0]
      // The pane background takes the first follower's colour.
      view.background = first.getBackgroundColor()
      // Under the new UI the count label copies the name label's colour, so the two always match.
      if (ExperimentalUI.isNewUI()) {
        label.foreground?.let {
          plusLabel.foreground = it
        }
      }
      // With one follower the count label is hidden and its tooltip cleared, so no tooltip from an
      // earlier, longer list survives.
      if (followers.size == 1) {
        label.text = CodeWithMePlatformBundle.message(decryptString(1673370690 - 4849, -1673370690 - -6358, stringKey), first.name)
        plusLabel.isVisible = false
        plusLabel.toolTipText = null
      }
      else {
        label.text = CodeWithMePlatformBundle.message(decryptString(1673370690 - 4848, 1673370690 + 1744, stringKey), first.name)
        plusLabel.isVisible = true
        plusLabel.text = (followers.size - 1).toString()

        // Indices 1 to 14 are listed, which is at most 14 names after the first. For 20 followers
        // the count shows 19, the tooltip lists 14 names, and the overflow line below reports 5,
        // so 1 + 14 + 5 = 20.
        val nameList = followers.filterIndexed { index, _ -> index in 1..14 }.map { CodeWithMeUsersGroup.getName(it, null, true) }.joinToString("") {
          decryptString(1673370690 - 4847, -1673370690 - 21819, stringKey) + it + decryptString(1673370690 - 4846, -1673370690 - 24153, stringKey)
        }
        // An overflow line is added only when there are more than 15 followers.
        val andMore = if (followers.size > 15) {
          HtmlBuilder().append(HtmlChunk.div().addText(CodeWithMePlatformBundle.message(decryptString(1673370690 - 4845, -1673370690 - -6530, stringKey), followers.size - 15))).toString()
        }
        else ""

        plusLabel.toolTipText = decryptString(1673370690 - 4843, 1673370690 + 7378, stringKey) + nameList + andMore + decryptString(1673370690 - 4842, 1673370690 + 3944, stringKey)
      }
    }

  private companion object {
    // Per-position keys used when unpacking the string table.
    private val CHUNK_XOR_KEYS = intArrayOf(5, 13, 52, 14, 69, 63, 41)

    // Shift values selected by the first character of a table entry.
    private val SHIFT_TABLE = intArrayOf(
      72, 236, 137, 7, 234, 118, 116, 136, 161, 33,
      185, 61, 208, 238, 107, 144, 186, 117, 201, 126,
      46, 235, 91, 52, 207, 29, 77, 21, 244, 12,
      227, 174, 65, 110, 106, 250, 192, 200, 75, 182,
      22, 6, 148, 178, 209, 71, 23, 8, 141, 16,
      145, 166, 164, 138, 24, 1, 56, 41, 215, 104,
      151, 233, 73, 122, 221, 69, 4, 90, 184, 89,
      152, 149, 181, 197, 245, 157, 55, 38, 195, 87,
      43, 188, 187, 217, 97, 228, 204, 230, 85, 153,
      111, 160, 239, 241, 114, 57, 15, 176, 37, 50,
      51, 53, 154, 191, 165, 231, 218, 220, 223, 255,
      82, 10, 129, 143, 105, 123, 103, 127, 14, 173,
      206, 26, 175, 94, 100, 249, 177, 202, 225, 205,
      40, 124, 222, 45, 243, 131, 79, 39, 42, 121,
      246, 128, 67, 58, 68, 179, 62, 96, 180, 115,
      224, 83, 251, 0, 28, 35, 183, 229, 74, 80,
      240, 146, 81, 9, 134, 147, 59, 194, 120, 199,
      142, 242, 86, 213, 193, 214, 102, 156, 253, 155,
      98, 168, 76, 248, 34, 132, 17, 135, 54, 31,
      2, 18, 60, 11, 99, 49, 158, 20, 252, 108,
      84, 159, 169, 112, 78, 203, 140, 210, 88, 254,
      5, 19, 226, 172, 95, 125, 237, 247, 27, 219,
      211, 232, 109, 212, 36, 113, 171, 119, 133, 189,
      190, 139, 70, 92, 167, 163, 47, 13, 48, 25,
      162, 196, 32, 30, 63, 64, 150, 130, 198, 3,
      101, 170, 44, 66, 93, 216
    )

    /**
     * Holds the unpacked, still encoded entries, indexed by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Decoded results per slot; a null entry means that slot has not been decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(9)

    // Unpacks the length-prefixed chunks of both data blocks into the string table.
    init {
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 10
      var position = -1
      var blockKey = 96
      var secondBlock = false
      // Each chunk is XORed position by position with the block key combined with a repeating
      // seven-entry key. The character right after the chunk gives the next chunk's length. When
      // the first block runs out, the loop switches to the second block with its own key and
      // starting length, and it stops when the second block is done.
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          chars[i] = (chars[i].code xor (blockKey xor CHUNK_XOR_KEYS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
        }
        else if (!secondBlock) {
          data = ""
          dataLength = data.length
          chunkLength = 6
          position = -1
          blockKey = 80
          secondBlock = true
        }
        else {
          break
        }
      }
      encryptedStrings = strings
    }

    // Decodes the string table entry selected by index and key, caching the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is derived from index and key and masked to 16 bits, so it has to land inside the
      // nine-entry table.
      val slot = (index xor key xor 0x4ed3) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The entry's first character picks the shift subtracted from both starting bytes.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Subtraction wraps into 0..255. For example, a low byte of 10 with a shift of 30 gives -20,
      // which becomes 236.
      var low = (mixed and 0xff) - shift
      if (low < 0) {
        low += 256
      }
      var high = ((mixed and 0xffff) ushr 8) - shift
      if (high < 0) {
        high += 256
      }
      // Even positions use the low byte and odd positions use the high byte. After each character,
      // its byte is rotated right by three bits within eight and XORed with the decoded character,
      // so every step depends on the output before it.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor low).toChar()
          low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor high).toChar()
          high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
