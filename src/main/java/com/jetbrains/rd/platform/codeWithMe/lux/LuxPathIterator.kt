/*
 * Adapts an LxPathShape to java.awt.geom.PathIterator so AWT geometry code can walk its elements
 * one at a time. A cursor, index, starts at zero and moves forward on each next() call. isDone
 * reports the end once the cursor equals the element count. Both currentSegment overloads go
 * through fillCurrent, which bounds-checks the cursor, hands the current element's coordinate
 * array to a lambda that copies it into the caller's buffer, and returns the element's segment
 * type. The companion object builds a five-entry string table once, when the class is initialized,
 * and decodes entries on demand for exception messages, caching each result.
 */
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxPathShape
import java.awt.geom.PathIterator

/**
 * Keeps only a reference to the shape and reads lxPathShape.elements on every call rather than
 * taking a snapshot, so the element count is re-read by each isDone and currentSegment call.
 */
class LuxPathIterator(private val lxPathShape: LxPathShape) : PathIterator {
    /**
     * Public and mutable, so outside code can move the cursor. isDone uses ==, so only a value
     * exactly equal to the element count ends iteration; a larger value reads as not done, while
     * currentSegment throws IndexOutOfBoundsException for it.
     */
    var index = 0

    /**
     * Passed through unchanged, so windingMode has to hold one of the PathIterator winding
     * constants, WIND_EVEN_ODD or WIND_NON_ZERO, for AWT callers to interpret it.
     */
    override fun getWindingRule() = lxPathShape.windingMode

    /**
     * For a shape with three elements, this is false while index is 0, 1 and 2, and becomes true
     * after the third next() call.
     */
    override fun isDone() = index == lxPathShape.elements.size

    /**
     * Does no bounds check, so callers rely on isDone to decide when to stop.
     */
    override fun next() {
        index ++
    }

    /**
     * Narrows each double to float, so values lose precision beyond what a float can hold.
     */
    override fun currentSegment(coords: FloatArray): Int = fillCurrent { segment ->
        if (coords.size < segment.size) {
            // The message is a decoded table entry followed by the segment length.
            throw IllegalArgumentException(decodeString(-936805043, 936823832, 936816966) + segment.size)
        }
        // Writes only segment.size slots; for example, a 4-value segment in a 6-slot buffer fills
        // slots 0 to 3 and leaves slots 4 and 5 as they were.
        for (i in segment.indices) {
            coords[i] = segment[i].toFloat()
        }
    }

    /**
     * Same contract as the float overload, but copies the values without any precision change.
     */
    override fun currentSegment(coords: DoubleArray): Int = fillCurrent { segment ->
        if (coords.size < segment.size) {
            throw IllegalArgumentException(decodeString(-442328346, 442325714, 442324715) + segment.size)
        }
        // copyInto writes from position 0 of coords, and the size check above guarantees that it
        // fits.
        segment.copyInto(coords)
    }

    // Hands the current element's segment to fillArray and returns its segment type
    private inline fun fillCurrent(fillArray: (DoubleArray) -> Unit): Int {
        // Uses >= so that a cursor at or past the end fails here, before the list is read.
        if (index >= lxPathShape.elements.size) {
            throw IndexOutOfBoundsException(index)
        }
        val element = lxPathShape.elements[index]
        // The lambda is inlined, so an exception it throws ends the call before segmentType is
        // read.
        fillArray(element.segment)
        return element.segmentType
    }

    companion object {
        /**
         * Filled only by the init block; decodeString reads these entries by index.
         */
        private val encodedStrings: Array<String?>
        /**
         * Runs parallel to encodedStrings; a slot stays null until decodeString first decodes that
         * entry.
         */
        private val decodedCache: Array<String?>

        // Unpacks the string table: each block is prefixed by its length and every char is masked by its position
        init {
            // Five slots, filled in order through running.
            val strings = arrayOfNulls<String>(5)
            var running = 0
            var plain = ""
            var plainLimit = plain.length
            // key is the length of the next block. The first block's length is fixed at 11; each
            // later length is read from the character just before that block.
            var key = 11
            // Starts at -1 because each loop turn begins by incrementing it, which steps past the
            // length character before the block.
            var plainStart = -1
            var secondPass = false
            // Walks two source strings in turn. When the first is used up, the loop switches to
            // the second with a starting block length of 6, and it breaks after the second is used
            // up.
            while (true) {
                plainStart++
                val chars = plain.substring(plainStart, plainStart + key).toCharArray()
                var position = 0
                do {
                    // The mask repeats every 7 positions.
                    val mask = when (position % 7) {
                        0 -> 30
                        1 -> 121
                        2 -> 72
                        3 -> 88
                        4 -> 52
                        5 -> 16
                        else -> 81
                    }
                    // Each character is XORed with 81 xor mask. For example, position 0 uses 81
                    // xor 30 = 79, and position 6 uses 81 xor 81 = 0, which leaves that character
                    // as it is.
                    chars[position] = (chars[position].code xor (81 xor mask)).toChar()
                    position++
                } while (position < chars.size)
                strings[running++] = String(chars).intern()
                plainStart += key
                // If source text remains, the character at plainStart is the next block's length.
                if (plainStart < plainLimit) {
                    key = plain[plainStart].code
                    continue
                }
                if (secondPass) break
                plain = ""
                plainLimit = plain.length
                key = 6
                plainStart = -1
                secondPass = true
            }
            encodedStrings = strings
            decodedCache = arrayOfNulls(5)
        }

        // Decodes an entry of the string table on first use and caches it
        private fun decodeString(seed: Int, offset: Int, key: Int): String {
            // Only the low 16 bits are kept, and the result has to land in 0 to 4; any other value
            // makes the array access throw.
            val index = (seed xor key xor 0xFFFFCC09L.toInt()) and 0xFFFF
            if (decodedCache[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first character picks step from the 256-way table below; a
                // byte of 255 falls to the else branch.
                val bucket = chars[0].code and 0xFF
                val step = when (bucket) {
                    0 -> 129
                    1 -> 40
                    2 -> 211
                    3 -> 18
                    4 -> 241
                    5 -> 32
                    6 -> 215
                    7 -> 220
                    8 -> 79
                    9 -> 195
                    10 -> 29
                    11 -> 80
                    12 -> 171
                    13 -> 30
                    14 -> 227
                    15 -> 69
                    16 -> 85
                    17 -> 64
                    18 -> 103
                    19 -> 117
                    20 -> 191
                    21 -> 238
                    22 -> 11
                    23 -> 234
                    24 -> 108
                    25 -> 148
                    26 -> 62
                    27 -> 90
                    28 -> 196
                    29 -> 221
                    30 -> 19
                    31 -> 178
                    32 -> 5
                    33 -> 230
                    34 -> 159
                    35 -> 88
                    36 -> 153
                    37 -> 116
                    38 -> 219
                    39 -> 96
                    40 -> 123
                    41 -> 150
                    42 -> 89
                    43 -> 61
                    44 -> 13
                    45 -> 160
                    46 -> 51
                    47 -> 133
                    48 -> 166
                    49 -> 124
                    50 -> 207
                    51 -> 205
                    52 -> 172
                    53 -> 137
                    54 -> 136
                    55 -> 190
                    56 -> 45
                    57 -> 217
                    58 -> 57
                    59 -> 142
                    60 -> 58
                    61 -> 55
                    62 -> 212
                    63 -> 145
                    64 -> 83
                    65 -> 184
                    66 -> 110
                    67 -> 128
                    68 -> 165
                    69 -> 140
                    70 -> 43
                    71 -> 235
                    72 -> 229
                    73 -> 218
                    74 -> 208
                    75 -> 236
                    76 -> 46
                    77 -> 113
                    78 -> 77
                    79 -> 246
                    80 -> 127
                    81 -> 243
                    82 -> 50
                    83 -> 17
                    84 -> 2
                    85 -> 204
                    86 -> 144
                    87 -> 92
                    88 -> 106
                    89 -> 60
                    90 -> 139
                    91 -> 130
                    92 -> 44
                    93 -> 152
                    94 -> 65
                    95 -> 185
                    96 -> 66
                    97 -> 174
                    98 -> 232
                    99 -> 198
                    100 -> 141
                    101 -> 67
                    102 -> 8
                    103 -> 199
                    104 -> 231
                    105 -> 176
                    106 -> 81
                    107 -> 86
                    108 -> 10
                    109 -> 226
                    110 -> 26
                    111 -> 175
                    112 -> 3
                    113 -> 41
                    114 -> 39
                    115 -> 75
                    116 -> 245
                    117 -> 100
                    118 -> 154
                    119 -> 16
                    120 -> 250
                    121 -> 164
                    122 -> 135
                    123 -> 114
                    124 -> 169
                    125 -> 189
                    126 -> 101
                    127 -> 12
                    128 -> 224
                    129 -> 72
                    130 -> 244
                    131 -> 84
                    132 -> 6
                    133 -> 105
                    134 -> 223
                    135 -> 222
                    136 -> 70
                    137 -> 206
                    138 -> 91
                    139 -> 239
                    140 -> 155
                    141 -> 36
                    142 -> 183
                    143 -> 21
                    144 -> 138
                    145 -> 20
                    146 -> 47
                    147 -> 27
                    148 -> 37
                    149 -> 93
                    150 -> 163
                    151 -> 249
                    152 -> 200
                    153 -> 31
                    154 -> 240
                    155 -> 180
                    156 -> 122
                    157 -> 14
                    158 -> 28
                    159 -> 167
                    160 -> 203
                    161 -> 237
                    162 -> 87
                    163 -> 74
                    164 -> 146
                    165 -> 125
                    166 -> 53
                    167 -> 34
                    168 -> 112
                    169 -> 104
                    170 -> 228
                    171 -> 73
                    172 -> 187
                    173 -> 182
                    174 -> 158
                    175 -> 115
                    176 -> 197
                    177 -> 201
                    178 -> 132
                    179 -> 242
                    180 -> 225
                    181 -> 216
                    182 -> 253
                    183 -> 71
                    184 -> 35
                    185 -> 107
                    186 -> 98
                    187 -> 68
                    188 -> 173
                    189 -> 1
                    190 -> 149
                    191 -> 179
                    192 -> 56
                    193 -> 76
                    194 -> 210
                    195 -> 214
                    196 -> 162
                    197 -> 119
                    198 -> 168
                    199 -> 78
                    200 -> 186
                    201 -> 0
                    202 -> 38
                    203 -> 156
                    204 -> 99
                    205 -> 247
                    206 -> 4
                    207 -> 63
                    208 -> 109
                    209 -> 161
                    210 -> 193
                    211 -> 23
                    212 -> 233
                    213 -> 54
                    214 -> 157
                    215 -> 49
                    216 -> 111
                    217 -> 177
                    218 -> 252
                    219 -> 255
                    220 -> 213
                    221 -> 24
                    222 -> 102
                    223 -> 209
                    224 -> 131
                    225 -> 194
                    226 -> 151
                    227 -> 48
                    228 -> 42
                    229 -> 9
                    230 -> 120
                    231 -> 94
                    232 -> 118
                    233 -> 170
                    234 -> 95
                    235 -> 202
                    236 -> 188
                    237 -> 251
                    238 -> 7
                    239 -> 134
                    240 -> 248
                    241 -> 15
                    242 -> 82
                    243 -> 22
                    244 -> 143
                    245 -> 181
                    246 -> 192
                    247 -> 126
                    248 -> 25
                    249 -> 147
                    250 -> 59
                    251 -> 52
                    252 -> 121
                    253 -> 33
                    254 -> 254
                    else -> 97
                }
                // The two 8-bit states are seeded from the low and high bytes of offset xor key,
                // each lowered by step modulo 256. For example, a low byte of 10 with step 40
                // gives 10 - 40 + 256 = 226.
                val mixed = offset xor key
                var stateLow = (mixed and 0xFF) - step
                if (stateLow < 0) stateLow += 256
                var stateHigh = ((mixed and 0xFFFF) ushr 8) - step
                if (stateHigh < 0) stateHigh += 256
                // Even positions use stateLow and odd positions use stateHigh. After each
                // character, its state is rotated right by 3 within a byte and XORed with the
                // decoded character, so each output depends on the earlier characters of the same
                // parity. For example, 226 rotates to 92 before the XOR.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor stateLow).toChar()
                        stateLow = (((stateLow ushr 3) or (stateLow shl 5)) xor chars[position].code) and 0xFF
                    } else {
                        chars[position] = (chars[position].code xor stateHigh).toChar()
                        stateHigh = (((stateHigh ushr 3) or (stateHigh shl 5)) xor chars[position].code) and 0xFF
                    }
                }
                // Cached and interned, so later calls with the same index skip decoding and return
                // the same instance.
                decodedCache[index] = String(chars).intern()
            }
            // Never null at this point, because the branch above fills an empty slot before
            // reaching here.
            return decodedCache[index]!!
        }
    }
}
