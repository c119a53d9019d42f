/*
 * Formats a character code as 0x plus four hex digits: 438 gives 0x01b6.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

object TurnMessageUtil {
  fun toHex(value: Char): String = "0x%04x".format(value.code)
}
