// Plain stand-in of the IDE host platform's colour helpers.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
  @JvmStatic
  fun toHex(c: Color): String = "%02x%02x%02x".format(c.red, c.green, c.blue)
}
