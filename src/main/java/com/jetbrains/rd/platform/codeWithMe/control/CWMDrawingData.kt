/*
 * Gives the tooltip foreground of the current look and feel, read anew on each access, else black.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import java.awt.Color
import javax.swing.UIManager

object CWMDrawingData {
  val toolTipForeground: Color get() = UIManager.getColor("ToolTip.foreground") ?: Color.BLACK
}
