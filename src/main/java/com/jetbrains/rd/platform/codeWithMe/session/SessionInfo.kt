/*
 * Holds one session's metadata and client entries, and serializes them into a Base64 string.
 * toBase64 runs writeTo over an in-memory DataOutputStream, which writes a fixed-order header
 * followed by each ClientSession's own write output. The name checks in isDefaultName and
 * displayName compare against strings that the companion rebuilds at run time. When the class
 * loads, packed chunks are unmasked into packedStrings. Then decodeString picks a chunk by a
 * derived index, unscrambles it on first request and caches it in stringCache. Both arrays are
 * shared companion state, and packedStrings is filled by its field initializer before any
 * decodeString call can run.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import java.io.ByteArrayOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.util.Base64
import java.util.Date

/**
 * flags is a bit set tested by hasFlag, and a null created is serialized as zero seconds.
 */
data class SessionInfo(
  val name: String,
  val description: String,
  val created: Date?,
  val revision: Int,
  val entries: List<ClientSession>,
  val flags: Int
) {
  /**
   * True when name equals either of two decoded strings; after the first call each decodeString
   * lookup returns the cached interned value.
   */
  val isDefaultName: Boolean
    get() = name == decodeString(1698273896, -1698285851, 1698282284) ||
      name == decodeString(1698273903, 1698268085, 1698282284)

  /**
   * Each of two decoded names maps to its own decoded label, and any other name falls to else and
   * is returned unchanged.
   */
  val displayName: String
    get() = when (name) {
      decodeString(-1656833034, -1656830425, -1656841548) -> decodeString(-1656833035, 1656818905, -1656841548)
      decodeString(-1656833036, -1656838534, -1656841548) -> decodeString(-1656833029, 1656824841, -1656841548)
      else -> name
    }

  /**
   * Parses as (flags and flag) != 0, so it is true if any bit of flag is set: flags 5 with flag 4
   * gives 4, so true, while flag 0 always gives false.
   */
  fun hasFlag(flag: Int): Boolean = flags and flag != 0

  fun toBase64(): String {
    val buffer = ByteArrayOutputStream()
    // DataOutputStream keeps no buffer of its own, so every byte is already in buffer once writeTo
    // returns.
    DataOutputStream(buffer).apply { writeTo(this) }
    return String(Base64.getEncoder().encode(buffer.toByteArray()))
  }

  /**
   * The field order is the wire format: flags, name, description, created in seconds, revision,
   * entry count, then the entries, and a reader must consume them in that order. Integers are
   * big-endian four-byte values, and writeUTF prefixes each string with a two-byte length of its
   * modified UTF-8 form, throwing if that length exceeds 65535 bytes.
   */
  private fun writeTo(out: DataOutput) {
    out.writeInt(flags)
    out.writeUTF(name)
    out.writeUTF(description)
    out.writeInt(timestampValue(created))
    out.writeInt(revision)
    // The count comes before the records so a reader knows how many ClientSession entries follow;
    // an empty list writes 0 and nothing after it.
    out.writeInt(entries.size)

    for (client in entries) {
      client.write(out)
    }
  }

  companion object {
    const val DEFAULT_FLAG: Int = 1

    /**
     * Filled once when the companion initializes, with up to 20 unmasked chunks stored in the
     * order unpackStrings produced them.
     */
    private val packedStrings: Array<String?> = unpackStrings()
    /**
     * Per-index cache of fully decoded strings, where a null slot means that index has not been
     * requested yet.
     */
    private val stringCache = arrayOfNulls<String>(20)

    /**
     * Converts milliseconds to whole seconds by truncating division and then to Int, so 2500 ms
     * gives 2 and a null date gives 0.
     */
    fun timestampValue(date: Date?): Int = date?.time?.div(1000L)?.toInt() ?: 0

    // Splits the packed blobs into length-prefixed chunks and unmasks each one.
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(20)
      var count = 0
      // Each Triple holds a blob, the length of its first chunk and the seed for its xor mask, and
      // chunks from both blobs go into one result array in sequence.
      for ((blob, firstLength, seed) in listOf(Triple("", 14, 5), Triple("", 10, 47))) {
        var offset = 0
        var length = firstLength
        while (true) {
          val chars = blob.substring(offset, offset + length).toCharArray()
          for (j in chars.indices) {
            // The mask uses the position j within the chunk through maskByte, so the mask pattern
            // restarts at every chunk.
            chars[j] = (chars[j].code xor (seed xor maskByte(j))).toChar()
          }
          result[count++] = String(chars).intern()
          offset += length
          if (offset >= blob.length) break
          // After the first chunk, the character at offset gives the next chunk's length and is
          // then skipped, so a blob is laid out as chunk, length char, chunk and so on until it
          // ends.
          length = blob[offset].code
          offset++
        }
      }
      return result
    }

    /**
     * Cycles through seven mask values by position, so positions 0 and 7 get the same mask.
     */
    private fun maskByte(position: Int): Int = when (position % 7) {
      0 -> 114
      1 -> 61
      2 -> 104
      3 -> 56
      4 -> 94
      5 -> 84
      else -> 102
    }

    // Decodes a packed string on first use and caches the result.
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the combined value select the slot, so callers must pass an id and
      // key whose xor with 0x2147 lands inside both 20-slot arrays.
      val index = (id xor key xor 0x2147) and 0xffff
      if (stringCache[index] == null) {
        val chars = packedStrings[index]!!.toCharArray()
        // The first packed character, masked to a byte, selects a shift from keyByte, and that
        // shift is subtracted from both starting key bytes.
        val shift = keyByte(chars[0].code and 0xff)
        val mixed = seed xor key
        // The subtraction wraps into 0..255: a low byte of 10 with a shift of 20 gives -10, which
        // becomes 246.
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        // high starts from bits 8 to 15 of seed xor key.
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        // Even positions use the low key and odd positions the high key. After each step that key
        // is rotated right by three within a byte and xored with the decoded character, so each
        // output character depends on the earlier ones in its lane.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor low).toChar()
            low = (((low ushr 3) or (low shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interning lets equal decoded strings share one instance, and later calls return this
        // cached value whatever seed they pass.
        stringCache[index] = String(chars).intern()
      }
      return stringCache[index]!!
    }

    /**
     * Lookup table for the shift: inputs 0 to 254 have their own entries, and any other value,
     * including 255, falls to else.
     */
    private fun keyByte(value: Int): Int = when (value) {
      0 -> 184
      1 -> 84
      2 -> 95
      3 -> 131
      4 -> 15
      5 -> 58
      6 -> 72
      7 -> 0
      8 -> 14
      9 -> 228
      10 -> 90
      11 -> 16
      12 -> 250
      13 -> 190
      14 -> 54
      15 -> 93
      16 -> 164
      17 -> 123
      18 -> 91
      19 -> 254
      20 -> 116
      21 -> 57
      22 -> 249
      23 -> 122
      24 -> 127
      25 -> 139
      26 -> 217
      27 -> 215
      28 -> 41
      29 -> 205
      30 -> 196
      31 -> 202
      32 -> 175
      33 -> 23
      34 -> 45
      35 -> 85
      36 -> 111
      37 -> 152
      38 -> 35
      39 -> 229
      40 -> 247
      41 -> 70
      42 -> 76
      43 -> 1
      44 -> 108
      45 -> 159
      46 -> 151
      47 -> 46
      48 -> 172
      49 -> 92
      50 -> 22
      51 -> 170
      52 -> 230
      53 -> 110
      54 -> 208
      55 -> 240
      56 -> 112
      57 -> 130
      58 -> 226
      59 -> 94
      60 -> 245
      61 -> 153
      62 -> 53
      63 -> 141
      64 -> 39
      65 -> 27
      66 -> 194
      67 -> 165
      68 -> 197
      69 -> 9
      70 -> 68
      71 -> 28
      72 -> 48
      73 -> 120
      74 -> 65
      75 -> 143
      76 -> 140
      77 -> 248
      78 -> 171
      79 -> 11
      80 -> 246
      81 -> 10
      82 -> 213
      83 -> 192
      84 -> 59
      85 -> 19
      86 -> 181
      87 -> 121
      88 -> 33
      89 -> 198
      90 -> 193
      91 -> 195
      92 -> 5
      93 -> 179
      94 -> 47
      95 -> 6
      96 -> 118
      97 -> 223
      98 -> 216
      99 -> 34
      100 -> 96
      101 -> 40
      102 -> 129
      103 -> 104
      104 -> 117
      105 -> 225
      106 -> 218
      107 -> 176
      108 -> 30
      109 -> 26
      110 -> 99
      111 -> 63
      112 -> 52
      113 -> 8
      114 -> 203
      115 -> 183
      116 -> 100
      117 -> 142
      118 -> 160
      119 -> 161
      120 -> 115
      121 -> 173
      122 -> 66
      123 -> 86
      124 -> 166
      125 -> 102
      126 -> 186
      127 -> 133
      128 -> 103
      129 -> 236
      130 -> 234
      131 -> 178
      132 -> 18
      133 -> 158
      134 -> 87
      135 -> 77
      136 -> 42
      137 -> 156
      138 -> 242
      139 -> 4
      140 -> 88
      141 -> 101
      142 -> 207
      143 -> 222
      144 -> 227
      145 -> 199
      146 -> 185
      147 -> 79
      148 -> 105
      149 -> 255
      150 -> 60
      151 -> 243
      152 -> 162
      153 -> 50
      154 -> 24
      155 -> 71
      156 -> 209
      157 -> 237
      158 -> 188
      159 -> 83
      160 -> 210
      161 -> 191
      162 -> 80
      163 -> 206
      164 -> 201
      165 -> 221
      166 -> 21
      167 -> 107
      168 -> 252
      169 -> 168
      170 -> 147
      171 -> 154
      172 -> 145
      173 -> 49
      174 -> 144
      175 -> 75
      176 -> 253
      177 -> 189
      178 -> 157
      179 -> 44
      180 -> 56
      181 -> 128
      182 -> 180
      183 -> 73
      184 -> 38
      185 -> 64
      186 -> 150
      187 -> 126
      188 -> 238
      189 -> 232
      190 -> 244
      191 -> 78
      192 -> 124
      193 -> 51
      194 -> 239
      195 -> 62
      196 -> 81
      197 -> 211
      198 -> 97
      199 -> 149
      200 -> 3
      201 -> 200
      202 -> 212
      203 -> 20
      204 -> 12
      205 -> 82
      206 -> 61
      207 -> 155
      208 -> 32
      209 -> 29
      210 -> 220
      211 -> 167
      212 -> 137
      213 -> 113
      214 -> 241
      215 -> 135
      216 -> 182
      217 -> 204
      218 -> 43
      219 -> 125
      220 -> 13
      221 -> 224
      222 -> 37
      223 -> 146
      224 -> 231
      225 -> 177
      226 -> 235
      227 -> 74
      228 -> 187
      229 -> 148
      230 -> 31
      231 -> 55
      232 -> 106
      233 -> 36
      234 -> 219
      235 -> 169
      236 -> 163
      237 -> 174
      238 -> 251
      239 -> 114
      240 -> 25
      241 -> 134
      242 -> 17
      243 -> 132
      244 -> 7
      245 -> 119
      246 -> 89
      247 -> 67
      248 -> 2
      249 -> 109
      250 -> 138
      251 -> 98
      252 -> 136
      253 -> 69
      254 -> 233
      else -> 214
    }
  }
}
