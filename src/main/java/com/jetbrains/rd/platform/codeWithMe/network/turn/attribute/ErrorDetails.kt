/*
 * Holds the parts of a TURN error attribute and renders them as one labelled line. The constructor
 * values are data-class properties, while three derived values (hex form, numeric code and the
 * library's default reason phrase) are computed once at construction. toString appends four
 * labels, each fetched from the companion's decodeString, and follows each label with its matching
 * value. The companion's init block fills encodedStrings first, and decodeString then unmasks one
 * entry on demand and caches it in decodedStrings, so that init must complete before any lookup.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.attribute

import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnMessageUtil
import org.ice4j.attribute.ErrorCodeAttribute

data class ErrorDetails(
    val errorCode: Char,
    val errorNumber: Byte,
    val errorClass: Byte,
    val reasonPhrase: String,
) {
    /**
     * Declared in the class body rather than the constructor, so these three derived values are
     * left out of the generated equals, hashCode, copy and component functions.
     */
    private val errorCodeHex: String = TurnMessageUtil.toHex(errorCode)
    private val errorCodeInt = errorCode.code
    /**
     * This is ice4j's standard phrase for the code, printed next to the supplied reasonPhrase so
     * the two can be compared.
     */
    private val defaultErrorPhrase: String = ErrorCodeAttribute.getDefaultReasonPhrase(errorCode)

    override fun toString(): String = buildString {
        // Only the low 32 bits of the Long survive toInt, and the same key goes to all four
        // lookups.
        val key = 3698664940721L.toInt()
        // The toChar().code step wraps a negative Int into the 0..65535 range before it is added.
        append(decodeString(-698078820 - 31984, 698078820 + (-29623).toChar().code, key)).append(errorCodeHex)
        append(decodeString(-698078820 - 31983, -698078820 - 27240, key)).append(errorCodeInt)
        append(decodeString(-698078820 - 31986, 698078820 + 24185, key)).append(reasonPhrase)
        append(decodeString(-698078820 - 31985, 698078820 + (-23802).toChar().code, key)).append(defaultErrorPhrase)
    }

    private companion object {
        /**
         * Both arrays have seven slots, so every index that decodeString derives must fall in
         * 0..6. Entries in decodedStrings stay null until first requested.
         */
        private val encodedStrings = arrayOfNulls<String>(7)
        private val decodedStrings = arrayOfNulls<String>(7)

        init {
            // Each blob holds length-prefixed chunks, masked with a per-blob key
            var count = 0
            for ((blob, firstLength, blobKey) in listOf(Triple("", 12, 63), Triple("", 17, 17))) {
                // Starting at -1 lets the increment at the loop top land on 0 for the first chunk.
                // On later passes the same increment skips the length character that precedes each
                // chunk.
                var offset = -1
                var length = firstLength
                while (true) {
                    offset++
                    val chars = blob.substring(offset, offset + length).toCharArray()
                    for (position in chars.indices) {
                        // The mask repeats every seven characters through chunkMask and is
                        // combined with the blob's own key.
                        chars[position] = (chars[position].code xor (blobKey xor chunkMask(position % 7))).toChar()
                    }
                    encodedStrings[count++] = String(chars).intern()
                    offset += length
                    if (offset >= blob.length) break
                    // The character just after a chunk gives the length of the next chunk.
                    length = blob[offset].code
                }
            }
        }

        /**
         * Positions passed in are always 0..6, and 6 falls to the else branch.
         */
        private fun chunkMask(position: Int): Int = when (position) {
            0 -> 115
            1 -> 35
            2 -> 102
            3 -> 47
            4 -> 92
            5 -> 1
            else -> 63
        }

        /**
         * Maps a byte to a value in 0..255. Only inputs 0..254 are listed, and anything else
         * returns the else value.
         */
        private fun shiftFor(value: Int): Int = when (value) {
            0 -> 235; 1 -> 210; 2 -> 202; 3 -> 56; 4 -> 66; 5 -> 173; 6 -> 98; 7 -> 218; 8 -> 23; 9 -> 5
            10 -> 239; 11 -> 238; 12 -> 207; 13 -> 220; 14 -> 172; 15 -> 111; 16 -> 247; 17 -> 96; 18 -> 74; 19 -> 244
            20 -> 9; 21 -> 180; 22 -> 133; 23 -> 219; 24 -> 62; 25 -> 15; 26 -> 71; 27 -> 72; 28 -> 10; 29 -> 59
            30 -> 144; 31 -> 214; 32 -> 227; 33 -> 242; 34 -> 171; 35 -> 232; 36 -> 195; 37 -> 249; 38 -> 32; 39 -> 149
            40 -> 156; 41 -> 54; 42 -> 130; 43 -> 26; 44 -> 208; 45 -> 221; 46 -> 123; 47 -> 162; 48 -> 12; 49 -> 63
            50 -> 25; 51 -> 167; 52 -> 125; 53 -> 99; 54 -> 234; 55 -> 139; 56 -> 49; 57 -> 86; 58 -> 58; 59 -> 124
            60 -> 91; 61 -> 68; 62 -> 39; 63 -> 169; 64 -> 215; 65 -> 27; 66 -> 251; 67 -> 65; 68 -> 1; 69 -> 217
            70 -> 57; 71 -> 45; 72 -> 143; 73 -> 160; 74 -> 188; 75 -> 226; 76 -> 7; 77 -> 148; 78 -> 228; 79 -> 109
            80 -> 190; 81 -> 120; 82 -> 158; 83 -> 216; 84 -> 199; 85 -> 147; 86 -> 131; 87 -> 152; 88 -> 236; 89 -> 178
            90 -> 73; 91 -> 118; 92 -> 204; 93 -> 52; 94 -> 16; 95 -> 3; 96 -> 60; 97 -> 11; 98 -> 31; 99 -> 254
            100 -> 76; 101 -> 159; 102 -> 141; 103 -> 51; 104 -> 20; 105 -> 196; 106 -> 108; 107 -> 37; 108 -> 18; 109 -> 85
            110 -> 135; 111 -> 250; 112 -> 165; 113 -> 126; 114 -> 89; 115 -> 206; 116 -> 194; 117 -> 252; 118 -> 243; 119 -> 42
            120 -> 53; 121 -> 229; 122 -> 179; 123 -> 145; 124 -> 104; 125 -> 34; 126 -> 248; 127 -> 121; 128 -> 116; 129 -> 43
            130 -> 41; 131 -> 137; 132 -> 177; 133 -> 224; 134 -> 225; 135 -> 150; 136 -> 142; 137 -> 193; 138 -> 166; 139 -> 88
            140 -> 155; 141 -> 4; 142 -> 154; 143 -> 151; 144 -> 134; 145 -> 246; 146 -> 24; 147 -> 117; 148 -> 90; 149 -> 112
            150 -> 113; 151 -> 114; 152 -> 138; 153 -> 87; 154 -> 100; 155 -> 163; 156 -> 29; 157 -> 102; 158 -> 75; 159 -> 30
            160 -> 184; 161 -> 127; 162 -> 84; 163 -> 136; 164 -> 83; 165 -> 200; 166 -> 48; 167 -> 253; 168 -> 189; 169 -> 92
            170 -> 203; 171 -> 128; 172 -> 93; 173 -> 161; 174 -> 181; 175 -> 64; 176 -> 140; 177 -> 17; 178 -> 186; 179 -> 28
            180 -> 95; 181 -> 103; 182 -> 50; 183 -> 197; 184 -> 170; 185 -> 81; 186 -> 55; 187 -> 8; 188 -> 205; 189 -> 146
            190 -> 132; 191 -> 231; 192 -> 209; 193 -> 38; 194 -> 176; 195 -> 70; 196 -> 47; 197 -> 174; 198 -> 241; 199 -> 110
            200 -> 237; 201 -> 201; 202 -> 97; 203 -> 79; 204 -> 19; 205 -> 46; 206 -> 101; 207 -> 240; 208 -> 44; 209 -> 115
            210 -> 119; 211 -> 212; 212 -> 6; 213 -> 105; 214 -> 22; 215 -> 175; 216 -> 222; 217 -> 122; 218 -> 168; 219 -> 182
            220 -> 80; 221 -> 40; 222 -> 69; 223 -> 192; 224 -> 107; 225 -> 35; 226 -> 33; 227 -> 198; 228 -> 2; 229 -> 78
            230 -> 82; 231 -> 213; 232 -> 129; 233 -> 191; 234 -> 21; 235 -> 211; 236 -> 0; 237 -> 233; 238 -> 245; 239 -> 230
            240 -> 77; 241 -> 157; 242 -> 61; 243 -> 223; 244 -> 153; 245 -> 14; 246 -> 94; 247 -> 164; 248 -> 185; 249 -> 187
            250 -> 183; 251 -> 106; 252 -> 36; 253 -> 67; 254 -> 255
            else -> 13
        }

        // Decodes the packed string selected by id and caches the result
        private fun decodeString(id: Int, salt: Int, key: Int): String {
            // Only the low 16 bits of the combined id, key and constant select the slot.
            val index = (id xor key xor 0xffff881f.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first encoded character selects the shift subtracted from
                // both running keys.
                val shift = shiftFor(chars[0].code and 0xff)
                val mixed = salt xor key
                var evenKey = (mixed and 0xff) - shift
                // Wraps the key back into 0..255. For example, a low byte of 10 with a shift of
                // 200 gives -190, which becomes 66.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. After each character, its key is
                // rotated right by 3 within 8 bits and mixed with the just-decoded character, so
                // each output depends on all earlier outputs of the same parity.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // Later calls with the same index return this stored string without decoding
                // again.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
