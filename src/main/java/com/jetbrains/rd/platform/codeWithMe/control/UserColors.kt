/*
 * Maps a user's colour index onto a fixed palette of eight colours, and picks black or white text
 * by the weighted brightness of that colour.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color

private val USER_COLORS = listOf(
  Color(0x3574F0), Color(0xE55765), Color(0x5FB865), Color(0xE08855),
  Color(0x955AE0), Color(0x2AACA3), Color(0xD6AE58), Color(0xE05CB8)
)

/**
 * floorMod keeps any index in 0..7, so -1 gives 7 and 9 gives 1.
 */
fun RdUserModel.getBackgroundColor(): Color = USER_COLORS[Math.floorMod(colorIndex, USER_COLORS.size)]

// Black or white, whichever reads better on the background colour
fun RdUserModel.getForegroundColor(): Color {
  val c = getBackgroundColor()
  return if (0.299 * c.red + 0.587 * c.green + 0.114 * c.blue > 150) Color.BLACK else Color.WHITE
}
