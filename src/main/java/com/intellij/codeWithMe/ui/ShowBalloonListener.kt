/*
 * Handles a click on a hyperlink in a notification balloon. It hides and expires the notification,
 * then completes the accepted future with true or false depending on which of two table strings
 * the link description equals, and logs an error for any other description. Most steps go through
 * call sites linked at run time: linkDecode yields a guard value, and each linkThrowN turns a
 * caught RuntimeException into the exception that is then thrown. The companion holds a nine-entry
 * string table and an 18-cell CallSiteCache array. The table is unpacked once in init and
 * decrypted entry by entry in decodeString; each linking helper stores its call site, or its
 * linkage failure, in the array on first use. When a ClientIdService is available, the click is
 * handled with that service's client id set to this listener's client id value, and the previous
 * value is restored afterwards.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.BootstrapHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.event.HyperlinkEvent

/**
 * Created with the client whose id is applied while a link is handled, which may be null, and a
 * future that receives the answer. CompletableFuture.complete leaves an already completed future
 * unchanged, so only the first recorded answer counts.
 */
class ShowBalloonListener internal constructor(
    private val clientId: ClientId?,
    private val accepted: CompletableFuture<Boolean>
) : NotificationListener.Adapter() {
    /**
     * Runs once per activated link. When the guard from linkDecode is null, cachedService is never
     * read, no outcome completes the future, and the description is logged as an error. When the
     * guard is not null, the first matching string completes the future with true, the second with
     * false, and anything else is logged. Each RuntimeException raised on the way is passed
     * through a linkThrowN call, and the result is thrown.
     */
    override fun hyperlinkActivated(notificationFromListener: Notification, e: HyperlinkEvent) {
        // Shared by every call below: passed whole as the second id to each linked call site, and
        // cut to its low 32 bits by toInt as the key of each decodeString call.
        val key = 63660555048655L
        // Hiding comes before linkDecode, so the balloon is already gone even if linking throws;
        // in that case expire is never reached.
        notificationFromListener.hideBalloon()
        // value of a linked call site; when it is null most branches below take another course
        val guard = linkDecode(1583841708306914313L, key)
        // Expiring before any outcome is recorded means the notification is no longer active when
        // the future completes or an error is logged.
        notificationFromListener.expire()
        val companion = ClientId.Companion
        val id = clientId
        val future = accepted
        // Stays null when guard is null, because the lookup below runs only for a non-null guard;
        // the client-id branch at service != null is then skipped.
        var cachedService: ClientIdService? = null
        // A failure is held here rather than thrown at once, so it can be thrown through
        // linkThrow2 after the try blocks close.
        var lookupFailure: RuntimeException? = null
        try {
            if (guard != null) {
                try {
                    cachedService = companion.cachedService
                } catch (caught: RuntimeException) {
                    lookupFailure = caught
                }
            }
        } catch (caught: RuntimeException) {
            // The linked call's result is thrown and caught straight back, so whatever linkThrow1
            // returns, or throws as a RuntimeException, becomes the stored failure.
            lookupFailure = try {
                throw linkThrow1(caught, 1583310761702318323L, key)
            } catch (wrapped: RuntimeException) {
                wrapped
            }
        }
        // Every failure around reading cachedService leaves the handler here through linkThrow2,
        // and the future is not completed on this path.
        if (lookupFailure != null) {
            throw linkThrow2(lookupFailure, 1583310761702318323L, key)
        }
        val service = cachedService
        // Runs only with a non-null guard and a service, and ends with the return below, so the
        // code after this block handles only the case without a service.
        if (service != null) {
            var valid = false
            var value: String? = null
            var validationFailure: RuntimeException? = null
            try {
                // isValid decides whether the client's id is applied; when it returns false, value
                // stays null, and null is what gets set on the service below.
                valid = service.isValid(id)
            } catch (caught: RuntimeException) {
                validationFailure = try {
                    throw linkThrow3(caught, 1583310761702318323L, key)
                } catch (wrapped: RuntimeException) {
                    wrapped
                }
            }
            // id?.value yields null when clientId itself is null, so if isValid accepts a null id,
            // null is still what gets set.
            if (validationFailure == null && valid) {
                try {
                    value = id?.value
                } catch (caught: RuntimeException) {
                    validationFailure = caught
                }
            }
            // A failure from isValid or from reading the id value stops the handler here, before
            // the service's client id is touched.
            if (validationFailure != null) {
                throw linkThrow4(validationFailure, 1583310761702318323L, key)
            }
            // A rejected id is only traced, not treated as an error; handling the link continues
            // with a null value.
            if (!valid) {
                val clientIdLogger: Logger = companion.clientIdLogger
                // The trace is written only when trace logging is on; guard is always non-null
                // here, since this branch needs a service.
                val traceEnabled = try {
                    guard != null && clientIdLogger.isTraceEnabled
                } catch (caught: RuntimeException) {
                    throw linkThrow5(caught, 1583310761702318323L, key)
                }
                if (traceEnabled) {
                    // The message joins two table strings with the id and a fresh Throwable, whose
                    // toString gives only its class name because it carries no message;
                    // fillInStackTrace returns that same Throwable.
                    clientIdLogger.trace(
                        decodeString(
                            -549838650 + (-18195).toChar().code,
                            549838650 - (-9739).toChar().code,
                            key.toInt()
                        ) + id + decodeString(
                            -549838650 + (-18196).toChar().code,
                            -549838650 + (-15529).toChar().code,
                            key.toInt()
                        ) + Throwable().fillInStackTrace()
                    )
                }
            }
            // The current value is saved before it is replaced and restored in finally, so the id
            // applied for this click does not outlive the handler, even on the early return or a
            // thrown failure.
            val previousValue = service.clientIdValue
            try {
                service.clientIdValue = value
                // The link's description string is compared with decoded table entries using ==,
                // which is null-safe: a null description matches neither entry and ends in the
                // error log.
                val description = e.description
                var areEqual = false
                var checkSecond = false
                var acceptFailure: RuntimeException? = null
                try {
                    // Each decodeString argument is built here from literals. Int.toChar().code
                    // keeps the low 16 bits, so a negative literal becomes 65536 minus its
                    // magnitude; for example, (-1).toChar().code is 65535. The first table string
                    // picks the true outcome.
                    areEqual = description == decodeString(
                        -549838650 + (-18197).toChar().code,
                        549838650 - (-27601).toChar().code,
                        key.toInt()
                    )
                    if (guard != null) {
                        try {
                            // Returning inside the try still runs the finally that restores the
                            // previous client id.
                            if (areEqual) {
                                future.complete(true)
                                return
                            }
                            // Reached only when the first string did not match, so the second
                            // comparison below runs only for such a description.
                            checkSecond = true
                        } catch (caught: RuntimeException) {
                            acceptFailure = caught
                        }
                    }
                } catch (caught: RuntimeException) {
                    acceptFailure = try {
                        throw linkThrow6(caught, 1583310761702318323L, key)
                    } catch (wrapped: RuntimeException) {
                        wrapped
                    }
                }
                // A failure from completing the future leaves through linkThrow7, and the finally
                // still restores the client id.
                if (acceptFailure != null) {
                    throw linkThrow7(acceptFailure, 1583310761702318323L, key)
                }
                // The second table string picks the false outcome.
                if (checkSecond) {
                    areEqual = description == decodeString(
                        -549838650 + (-18198).toChar().code,
                        549838650 - (-29251).toChar().code,
                        key.toInt()
                    )
                }
                var logUnknown = false
                var rejectFailure: RuntimeException? = null
                try {
                    if (guard != null) {
                        try {
                            // A match records a rejection; a description that matches neither
                            // string is flagged for the error log instead, and the future stays
                            // incomplete.
                            if (areEqual) {
                                future.complete(false)
                            } else {
                                logUnknown = true
                            }
                        } catch (caught: RuntimeException) {
                            rejectFailure = caught
                        }
                    }
                } catch (caught: RuntimeException) {
                    rejectFailure = try {
                        throw linkThrow8(caught, 1583310761702318323L, key)
                    } catch (wrapped: RuntimeException) {
                        wrapped
                    }
                }
                if (rejectFailure != null) {
                    throw linkThrow9(rejectFailure, 1583310761702318323L, key)
                }
                // The error message is a table string followed by the raw description, which
                // prints as null when the event has none.
                if (logUnknown) {
                    AccessNotification.LOG.error(
                        decodeString(
                            -549838650 + (-18183).toChar().code,
                            549838650 - (-10340).toChar().code,
                            key.toInt()
                        ) + e.description
                    )
                }
            } finally {
                // Runs on every exit from the try, including the early return and the thrown
                // failures above.
                service.clientIdValue = previousValue
            }
            // Leaving here keeps the code below, which handles the case without a service, from
            // running for the same click.
            return
        }
        // Same decision as the service branch but without changing any client id; here the guard
        // may be null.
        val description = e.description
        var areEqual = false
        var checkSecond = false
        var acceptFailure: RuntimeException? = null
        var checkFailure: RuntimeException? = null
        try {
            // First table string for this branch; a match completes the future with true.
            areEqual = description == decodeString(
                -549838650 + (-18192).toChar().code,
                549838650 - (-28781).toChar().code,
                key.toInt()
            )
            if (guard != null) {
                try {
                    // A match completes the future with true and returns at once, since guard is
                    // non-null inside this block.
                    if (areEqual) {
                        try {
                            future.complete(true)
                            if (guard != null) {
                                return
                            }
                            linkVoid10("", 1447798031608183406L, key)
                        } catch (caught: RuntimeException) {
                            acceptFailure = caught
                        }
                    }
                    // checkSecond is set only when no failure was recorded, which here means the
                    // description did not match the first string.
                    if (acceptFailure == null) {
                        checkSecond = true
                    }
                } catch (caught: RuntimeException) {
                    checkFailure = caught
                }
            }
        } catch (caught: RuntimeException) {
            checkFailure = try {
                throw linkThrow11(caught, 1583310761702318323L, key)
            } catch (wrapped: RuntimeException) {
                wrapped
            }
        }
        // A failure from the checks is first passed through linkThrow12, and the result replaces
        // any accept failure before being thrown through linkThrow13.
        if (checkFailure != null) {
            acceptFailure = try {
                throw linkThrow12(checkFailure, 1583310761702318323L, key)
            } catch (wrapped: RuntimeException) {
                wrapped
            }
        }
        if (acceptFailure != null) {
            throw linkThrow13(acceptFailure, 1583310761702318323L, key)
        }
        if (checkSecond) {
            // Second table string for this branch; a match completes the future with false.
            areEqual = description == decodeString(
                -549838650 + (-18193).toChar().code,
                -549838650 + (-12462).toChar().code,
                key.toInt()
            )
        }
        var logUnknown = false
        var rejectFailure: RuntimeException? = null
        try {
            // With a null guard this whole block is skipped, so logUnknown stays false and
            // areEqual is not used.
            if (guard != null) {
                try {
                    if (areEqual) {
                        future.complete(false)
                    } else {
                        logUnknown = true
                    }
                } catch (caught: RuntimeException) {
                    rejectFailure = caught
                }
            }
        } catch (caught: RuntimeException) {
            rejectFailure = try {
                throw linkThrow14(caught, 1583310761702318323L, key)
            } catch (wrapped: RuntimeException) {
                wrapped
            }
        }
        if (rejectFailure != null) {
            throw linkThrow15(rejectFailure, 1583310761702318323L, key)
        }
        // With a null guard, control always falls through to the error log, whatever the
        // description; with a non-null guard, only an unmatched description does.
        if (!logUnknown && guard != null) {
            return
        }
        try {
            // A failure of the logging call itself is passed through linkThrow16 and thrown.
            AccessNotification.LOG.error(
                decodeString(
                    -549838650 + (-18194).toChar().code,
                    549838650 - 26849,
                    key.toInt()
                ) + e.description
            )
        } catch (caught: RuntimeException) {
            throw linkThrow16(caught, 1583310761702318323L, key)
        }
    }

    /**
     * Holds the string tables and the linking helpers. The init block at its end fills the tables
     * when the companion is first initialized, before any decodeString call made from an instance.
     */
    companion object {
        /**
         * Encrypted entries as unpacked by init, in nine slots indexed by the slot that
         * decodeString derives; assigned once.
         */
        private lateinit var encodedStrings: Array<String?>

        /**
         * Per-slot cache of decrypted strings, the same size as encodedStrings; a null slot has
         * not been decoded yet.
         */
        private lateinit var decodedStrings: Array<String?>

        // decrypts an entry of the string table once and caches it
        private fun decodeString(slotBits: Int, seedBits: Int, key: Int): String {
            // Kotlin's infix xor and and share one precedence and group from the left, so this is
            // ((slotBits xor key) xor -12424) and 65535. The result lies in 0..65535, and it must
            // fall within the nine slots or the array access throws.
            val slot = slotBits xor key xor -12424 and 65535
            if (decodedStrings.get(slot) == null) {
                // Only the first request for a slot decrypts; !! asserts that init filled the
                // slot.
                val chars = encodedStrings.get(slot)!!.toCharArray()
                val shift: Int
                // The low byte of the first encrypted character selects a shift from a fixed
                // 256-case table, so each string carries its own selector. Only byte value 255 is
                // not listed and takes the else value.
                when (chars.get(0).code and 255) {
                    0 -> shift = 215
                    1 -> shift = 92
                    2 -> shift = 88
                    3 -> shift = 0
                    4 -> shift = 57
                    5 -> shift = 24
                    6 -> shift = 242
                    7 -> shift = 44
                    8 -> shift = 147
                    9 -> shift = 36
                    10 -> shift = 6
                    11 -> shift = 82
                    12 -> shift = 68
                    13 -> shift = 117
                    14 -> shift = 199
                    15 -> shift = 143
                    16 -> shift = 189
                    17 -> shift = 151
                    18 -> shift = 8
                    19 -> shift = 54
                    20 -> shift = 247
                    21 -> shift = 79
                    22 -> shift = 53
                    23 -> shift = 40
                    24 -> shift = 216
                    25 -> shift = 26
                    26 -> shift = 201
                    27 -> shift = 37
                    28 -> shift = 220
                    29 -> shift = 113
                    30 -> shift = 196
                    31 -> shift = 29
                    32 -> shift = 10
                    33 -> shift = 7
                    34 -> shift = 118
                    35 -> shift = 50
                    36 -> shift = 43
                    37 -> shift = 170
                    38 -> shift = 95
                    39 -> shift = 120
                    40 -> shift = 21
                    41 -> shift = 252
                    42 -> shift = 70
                    43 -> shift = 134
                    44 -> shift = 78
                    45 -> shift = 86
                    46 -> shift = 223
                    47 -> shift = 28
                    48 -> shift = 255
                    49 -> shift = 145
                    50 -> shift = 121
                    51 -> shift = 61
                    52 -> shift = 133
                    53 -> shift = 115
                    54 -> shift = 106
                    55 -> shift = 96
                    56 -> shift = 47
                    57 -> shift = 71
                    58 -> shift = 180
                    59 -> shift = 195
                    60 -> shift = 251
                    61 -> shift = 94
                    62 -> shift = 138
                    63 -> shift = 49
                    64 -> shift = 48
                    65 -> shift = 150
                    66 -> shift = 236
                    67 -> shift = 60
                    68 -> shift = 131
                    69 -> shift = 111
                    70 -> shift = 45
                    71 -> shift = 248
                    72 -> shift = 5
                    73 -> shift = 66
                    74 -> shift = 234
                    75 -> shift = 93
                    76 -> shift = 181
                    77 -> shift = 157
                    78 -> shift = 198
                    79 -> shift = 135
                    80 -> shift = 51
                    81 -> shift = 190
                    82 -> shift = 192
                    83 -> shift = 55
                    84 -> shift = 58
                    85 -> shift = 254
                    86 -> shift = 154
                    87 -> shift = 80
                    88 -> shift = 166
                    89 -> shift = 27
                    90 -> shift = 172
                    91 -> shift = 39
                    92 -> shift = 173
                    93 -> shift = 81
                    94 -> shift = 239
                    95 -> shift = 130
                    96 -> shift = 12
                    97 -> shift = 202
                    98 -> shift = 148
                    99 -> shift = 214
                    100 -> shift = 182
                    101 -> shift = 42
                    102 -> shift = 110
                    103 -> shift = 185
                    104 -> shift = 107
                    105 -> shift = 99
                    106 -> shift = 158
                    107 -> shift = 3
                    108 -> shift = 97
                    109 -> shift = 225
                    110 -> shift = 241
                    111 -> shift = 152
                    112 -> shift = 193
                    113 -> shift = 153
                    114 -> shift = 200
                    115 -> shift = 11
                    116 -> shift = 188
                    117 -> shift = 104
                    118 -> shift = 144
                    119 -> shift = 75
                    120 -> shift = 205
                    121 -> shift = 123
                    122 -> shift = 62
                    123 -> shift = 238
                    124 -> shift = 18
                    125 -> shift = 160
                    126 -> shift = 237
                    127 -> shift = 20
                    128 -> shift = 230
                    129 -> shift = 125
                    130 -> shift = 105
                    131 -> shift = 103
                    132 -> shift = 41
                    133 -> shift = 249
                    134 -> shift = 89
                    135 -> shift = 87
                    136 -> shift = 38
                    137 -> shift = 232
                    138 -> shift = 84
                    139 -> shift = 141
                    140 -> shift = 101
                    141 -> shift = 222
                    142 -> shift = 23
                    143 -> shift = 137
                    144 -> shift = 56
                    145 -> shift = 90
                    146 -> shift = 126
                    147 -> shift = 31
                    148 -> shift = 140
                    149 -> shift = 228
                    150 -> shift = 240
                    151 -> shift = 91
                    152 -> shift = 208
                    153 -> shift = 179
                    154 -> shift = 30
                    155 -> shift = 171
                    156 -> shift = 59
                    157 -> shift = 224
                    158 -> shift = 132
                    159 -> shift = 4
                    160 -> shift = 64
                    161 -> shift = 226
                    162 -> shift = 162
                    163 -> shift = 19
                    164 -> shift = 210
                    165 -> shift = 46
                    166 -> shift = 155
                    167 -> shift = 32
                    168 -> shift = 13
                    169 -> shift = 112
                    170 -> shift = 22
                    171 -> shift = 177
                    172 -> shift = 165
                    173 -> shift = 109
                    174 -> shift = 122
                    175 -> shift = 63
                    176 -> shift = 25
                    177 -> shift = 167
                    178 -> shift = 127
                    179 -> shift = 161
                    180 -> shift = 65
                    181 -> shift = 108
                    182 -> shift = 139
                    183 -> shift = 76
                    184 -> shift = 100
                    185 -> shift = 169
                    186 -> shift = 212
                    187 -> shift = 194
                    188 -> shift = 1
                    189 -> shift = 159
                    190 -> shift = 72
                    191 -> shift = 2
                    192 -> shift = 102
                    193 -> shift = 217
                    194 -> shift = 128
                    195 -> shift = 69
                    196 -> shift = 191
                    197 -> shift = 233
                    198 -> shift = 204
                    199 -> shift = 211
                    200 -> shift = 33
                    201 -> shift = 244
                    202 -> shift = 221
                    203 -> shift = 119
                    204 -> shift = 246
                    205 -> shift = 219
                    206 -> shift = 163
                    207 -> shift = 67
                    208 -> shift = 83
                    209 -> shift = 197
                    210 -> shift = 164
                    211 -> shift = 203
                    212 -> shift = 245
                    213 -> shift = 207
                    214 -> shift = 74
                    215 -> shift = 184
                    216 -> shift = 209
                    217 -> shift = 17
                    218 -> shift = 227
                    219 -> shift = 52
                    220 -> shift = 183
                    221 -> shift = 73
                    222 -> shift = 124
                    223 -> shift = 187
                    224 -> shift = 149
                    225 -> shift = 146
                    226 -> shift = 116
                    227 -> shift = 229
                    228 -> shift = 243
                    229 -> shift = 34
                    230 -> shift = 176
                    231 -> shift = 136
                    232 -> shift = 35
                    233 -> shift = 142
                    234 -> shift = 213
                    235 -> shift = 98
                    236 -> shift = 156
                    237 -> shift = 186
                    238 -> shift = 129
                    239 -> shift = 16
                    240 -> shift = 174
                    241 -> shift = 218
                    242 -> shift = 15
                    243 -> shift = 206
                    244 -> shift = 14
                    245 -> shift = 9
                    246 -> shift = 235
                    247 -> shift = 85
                    248 -> shift = 253
                    249 -> shift = 250
                    250 -> shift = 77
                    251 -> shift = 168
                    252 -> shift = 178
                    253 -> shift = 114
                    254 -> shift = 231
                    else -> shift = 175
                }
                val offset = shift
                // seedBits is combined with the same key as the slot; the low byte and the second
                // byte of the result, each minus the shift, form the starting keys for even and
                // odd positions.
                var seed = seedBits xor key
                var evenKey = (seed and 255) - offset
                // The subtraction can go below zero, and adding 256 wraps it back into 0..255; for
                // example, a low byte of 10 with a shift of 20 gives -10, then 246.
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Masking with 65535 and then ushr(8) takes bits 8 to 15 of the seed.
                var oddKey = (seed and 65535).ushr(8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate rolling keys, and each key changes after
                // every character it decodes.
                for (position in chars.indices) {
                    val parity = position % 2
                    val current = position
                    val c = chars[current]
                    if (parity == 0) {
                        // The first character is decrypted too, so the decoded string includes the
                        // position that carried the selector.
                        chars[current] = (c.code xor evenKey).toChar()
                        // The key becomes an 8-bit right rotation by three, mixed with the
                        // character just decoded. For evenKey 1 and plain 'A' (65): 1 ushr 3 is 0,
                        // 1 shl 5 is 32, their or is 32, xor 65 gives 97, and and 255 keeps 97.
                        // Because the plain character feeds the next key, positions must be
                        // decoded in order.
                        evenKey = (evenKey.ushr(3) or (evenKey shl 5) xor chars[position].code) and 255
                    } else {
                        chars[current] = (c.code xor oddKey).toChar()
                        oddKey = (oddKey.ushr(3) or (oddKey shl 5) xor chars[position].code) and 255
                    }
                }
                // intern returns a canonical instance, so every later call for this slot yields
                // the same String object.
                decodedStrings.set(slot, String(chars).intern())
            }
            // A filled slot is never cleared, so later calls skip decryption.
            return decodedStrings.get(slot)!!
        }

        /**
         * One cell's content: either a linked value or the LinkageError raised while linking it;
         * once stored in cells, it is not replaced.
         */
        private class CallSiteCache {
            constructor(value: Any?, error: LinkageError?) {
                this.error = error
                this.value = value
            }

            /**
             * Rethrows the stored linking error on every call, so a failed link fails the same way
             * each time instead of being retried.
             */
            fun get(): Any? {
                if (error != null) {
                    throw error
                } else {
                    return value
                }
            }

            private val error: LinkageError?

            private val value: Any?

            companion object {
                // compareAndSet fills only an empty cell, so when threads race, the first stored
                // entry wins and every caller gets that entry back from cells.get.
                fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteCache {
                    cells.compareAndSet(cell, null, CallSiteCache(value, error))
                    return cells.get(cell)
                }

                // Calls the bootstrap handle with the lookup, name and expected type, and refuses
                // a result that is not a CallSite.
                fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                    try {
                        val made: Any? = bootstrap.invokeWithArguments(*arguments)
                        if (made !is CallSite) {
                            throw ClassCastException()
                        }
                        // arguments[2] is the MethodType the caller asked for, so a target of any
                        // other type is refused and the exact invocations below can match it.
                        if (made.target.type() != arguments[2]) {
                            throw WrongMethodTypeException()
                        }
                        return made
                    } catch (error: Error) {
                        throw error
                    } catch (thrown: Throwable) {
                        throw BootstrapMethodError(thrown)
                    }
                }

                // Requires a bootstrap with at least two parameters and a Lookup first. Its result
                // goes through an identity handle for the class in arguments[2], so a value of
                // another type fails with ClassCastException, which is wrapped like other
                // non-Error throwables.
                fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                    try {
                        if (bootstrap.type().parameterCount() < 2
                            || bootstrap.type().parameterType(0) !== MethodHandles.Lookup::class.java
                        ) {
                            throw BootstrapMethodError()
                        }
                        return MethodHandles.identity(arguments[2] as Class<*>)
                            .invoke(bootstrap.invokeWithArguments(*arguments))
                    } catch (error: Error) {
                        throw error
                    } catch (thrown: Throwable) {
                        throw BootstrapMethodError(thrown)
                    }
                }

                // Maps a reflective failure to a linkage error: IllegalAccessException to
                // IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
                // NoSuchFieldException to NoSuchFieldError, and anything else to
                // IncompatibleClassChangeError. A cause that is already a LinkageError is returned
                // as it is.
                fun failure(thrown: ReflectiveOperationException): LinkageError {
                    if (thrown.cause is LinkageError) {
                        return thrown.cause as LinkageError
                    } else {
                        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                        if (thrown is IllegalAccessException) {
                            error = IllegalAccessError(thrown.message)
                        }
                        if (thrown is NoSuchMethodException) {
                            error = NoSuchMethodError(thrown.message)
                        }
                        if (thrown is NoSuchFieldException) {
                            error = NoSuchFieldError(thrown.message)
                        }
                        // The new error's cause is the original's cause, or the original itself
                        // when it has none, so the first failure's stack stays reachable.
                        error.initCause(if (thrown.cause == null) thrown else thrown.cause)
                        return error
                    }
                }

                // Always throws its argument, so the throw written around each call is never
                // reached; the RuntimeException return type only lets callers write throw
                // pass(...) for any Throwable.
                fun pass(thrown: Throwable): RuntimeException {
                    throw thrown
                }

                // Eighteen cells, one per linking site: 0 holds the linkDecode call site, 1 the
                // bootstrap handle, and 2 to 17 the linkThrowN and linkVoid10 call sites in order.
                val cells = AtomicReferenceArray<CallSiteCache>(18)
            }
        }

        private fun passThrough(e: RuntimeException): RuntimeException {
            return e
        }

        /**
         * Finds a static method of BootstrapHost with the signature from bootstrapType and caches
         * the handle in cell 1. A lookup failure is converted by failure and cached, so every
         * later call rethrows it.
         */
        private fun bootstrapHandle(): MethodHandle {
            var linked = CallSiteCache.cells.get(1)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                            BootstrapHost::class.java,
                            "",
                            bootstrapType()
                        ),
                        null
                    )
                } catch (error: ReflectiveOperationException) {
                    linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error))
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(1, null, error)
                }
            }
            // get either returns the handle or throws the cached error; only this method stores
            // into cell 1.
            return linked.get() as MethodHandle
        }

        /**
         * (Lookup, String, MethodType) returning CallSite: the shape of the bootstrap handle that
         * every link helper passes to site.
         */
        private fun bootstrapType(): MethodType {
            return MethodType.methodType(
                CallSite::class.java, arrayOf(
                    MethodHandles.Lookup::class.java,
                    String::class.java,
                    MethodType::class.java
                )
            )
        }

        /**
         * Call type for linkDecode's site: two longs in, a String out.
         */
        private fun decodeType(): MethodType {
            return MethodType.methodType(
                String::class.java, arrayOf(
                    java.lang.Long.TYPE,
                    java.lang.Long.TYPE
                )
            )
        }

        /**
         * Call type shared by the fifteen linkThrowN sites: an object and two longs in, a
         * RuntimeException out.
         */
        private fun runtimeType(): MethodType {
            return MethodType.methodType(
                RuntimeException::class.java, arrayOf(
                    Any::class.java,
                    java.lang.Long.TYPE,
                    java.lang.Long.TYPE
                )
            )
        }

        /**
         * Call type for linkVoid10's site: the same three parameters as runtimeType, but no
         * result.
         */
        private fun voidType(): MethodType {
            return MethodType.methodType(Void.TYPE, arrayOf(
                Any::class.java,
                java.lang.Long.TYPE,
                java.lang.Long.TYPE
            ))
        }

        /**
         * Links cell 0 on first use through site and returns the target's answer for the two ids;
         * a linking error is cached and rethrown on this and on later calls.
         */
        private fun linkDecode(id1: Long, id2: Long): String? {
            // The cell is read first, so after one successful link no further bootstrap call
            // happens.
            var linked = CallSiteCache.cells.get(0)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        0, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            decodeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(0, null, error)
                }
            }
            try {
                // invokeExact requires the call type to match the target exactly; the String? cast
                // sets the call's return type to String, as in decodeType.
                return (linked.get() as CallSite).target.invokeExact(id1, id2) as String?
            } catch (thrown: Throwable) {
                // Anything the target throws is rethrown unchanged by pass.
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Same pattern as linkDecode, with cell 2 and runtimeType: links once, then returns what
         * the target makes of the caught exception and the two ids; used when reading
         * cachedService fails.
         */
        private fun linkThrow1(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(2)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        2, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(2, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 3; its result is thrown for any failure stored around the cachedService lookup.
         */
        private fun linkThrow2(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(3)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        3, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(3, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 4; applied to an exception from service.isValid before it is stored.
         */
        private fun linkThrow3(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(4)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        4, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(4, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 5; its result is thrown when validation or reading the id value failed.
         */
        private fun linkThrow4(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(5)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        5, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(5, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 6; its result is thrown when reading the trace level of clientIdLogger fails.
         */
        private fun linkThrow5(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(6)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        6, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(6, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 7; applied to failures caught around the first comparison in the client-id branch.
         */
        private fun linkThrow6(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(7)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        7, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(7, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 8; its result leaves the client-id branch when accepting failed, after the finally
         * restores the id.
         */
        private fun linkThrow7(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(8)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        8, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(8, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 9; applied to failures caught around the rejection step of the client-id branch.
         */
        private fun linkThrow8(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(9)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        9, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(9, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 10; its result is thrown for a failed rejection step in the client-id branch.
         */
        private fun linkThrow9(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(10)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        10, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(10, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 11 with voidType: the only helper whose target returns nothing.
         */
        private fun linkVoid10(cause: Any?, id1: Long, id2: Long) {
            var linked = CallSiteCache.cells.get(11)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        11, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            voidType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(11, null, error)
                }
            }
            try {
                // invoke rather than invokeExact: without a cast the call is typed with an Object result
                (linked.get() as CallSite).target.invoke(cause, id1, id2)
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 12; applied to failures caught around the first comparison when no service is used.
         */
        private fun linkThrow11(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(12)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        12, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(12, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 13; applied to a check failure, and its result replaces acceptFailure.
         */
        private fun linkThrow12(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(13)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        13, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(13, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 14; the last step for an accept or check failure in the branch without a service.
         */
        private fun linkThrow13(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(14)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        14, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(14, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 15; applied to failures caught around the rejection step without a service.
         */
        private fun linkThrow14(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(15)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        15, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(15, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 16; its result is thrown for a failed rejection step without a service.
         */
        private fun linkThrow15(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(16)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        16, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(16, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        /**
         * Cell 17; used only for failures of the error log call itself.
         */
        private fun linkThrow16(cause: Any?, id1: Long, id2: Long): RuntimeException {
            var linked = CallSiteCache.cells.get(17)
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(
                        17, CallSiteCache.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            runtimeType()
                        ), null
                    )
                } catch (error: LinkageError) {
                    linked = CallSiteCache.keep(17, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target
                    .invokeExact(cause, id1, id2) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteCache.pass(thrown)
            }
        }

        // unpacks the two packed blocks of the encrypted string table
        init {
            // Nine slots, the number of entries both tables hold; count is the next free slot.
            val table = arrayOfNulls<String>(9)
            var count = 0
            // packed holds the current block and packedLength its size; both are replaced when the
            // second block starts.
            var packed = ""
            var packedLength = packed.length
            // The character code of width is the length of the next entry. The first entry of a
            // block has a fixed length, 24 here and 8 in the second block, and each later entry is
            // preceded by one character holding its length.
            var width = 24.toChar()
            // limit starts one before the block, so the increment before each substring lands on
            // the entry's first character. For width 24, substring(0, 24) is read, limit becomes
            // 24, packed[24] gives the next length, and the next increment moves to 25, where that
            // entry starts.
            var limit = -1
            decode@ while (true) {
                // Entries of the first block are unmasked with variant 82, those of the second
                // block with variant 20.
                var variant = 82
                ++limit
                var chunk = packed.substring(limit, limit + width.code)
                // -1 marks the first block; mask becomes 0 once the second block is entered, and
                // previousMask carries that mark into the next pass.
                var mask = -1
                while (true) {
                    val previousMask = mask
                    val chars = chunk.toCharArray()
                    var index = 0
                    do {
                        // Each character is XORed with variant combined with one of seven
                        // constants chosen by its index modulo 7; index 8, for example, uses the
                        // constant for remainder 1.
                        chars[index] = (chars[index].code xor (variant xor when (index % 7) {
                            0 -> 125
                            1 -> 111
                            2 -> 36
                            3 -> 26
                            4 -> 110
                            5 -> 45
                            else -> 60
                        })).toChar()
                        ++index
                    } while (index < chars.size)
                    val plain = String(chars).intern()
                    // Second block: store the entry, move past it, and either finish or read the
                    // next length.
                    if (previousMask == 0) {
                        table[count++] = plain
                        limit += width.code
                        if (limit >= packedLength) {
                            // Both tables are published only here, after the last entry of the
                            // second block; decodedStrings starts empty, so every slot is decoded
                            // on demand.
                            encodedStrings = table
                            decodedStrings = arrayOfNulls<String>(9)
                            break@decode
                        }
                        width = packed[limit]
                    } else {
                        // First block: store the entry and move past it; if more entries remain,
                        // the outer loop restarts for them with variant 82.
                        table[count++] = plain
                        limit += width.code
                        if (limit < packedLength) {
                            width = packed[limit]
                            continue@decode
                        }
                        // Switching blocks puts the position one before the new start and sets the
                        // width to the second block's first length.
                        packed = ""
                        packedLength = packed.length
                        width = 8.toChar()
                        limit = -1
                    }
                    // Every pass of the inner loop after this point handles an entry of the second
                    // block with variant 20.
                    variant = 20
                    limit++
                    chunk = packed.substring(limit, limit + width.code)
                    // Marks the second block for the previousMask check on the next pass.
                    mask = 0
                }
            }
        }
    }
}
