/*
 * Paints a round user badge in a Swing component that prefers 26 by 26 pixels. It draws a filled
 * disc in the current colour, a darker two-pixel ring while hovered, and up to two initials
 * centred on top. Each setter stores its value and asks for a repaint, so the next paint shows the
 * new state.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent

// A user's circle: filled with the user's colour, showing the initials, ringed while hovered
open class Circle {
  private var circleColor: Color = Color.GRAY
  private var initials: String = ""
  private var nameColor: Color = Color.WHITE

  var isHovered: Boolean = false
    set(value) {
      field = value
      view.repaint()
    }

  val view: JComponent = object : JComponent() {
    init {
      preferredSize = Dimension(26, 26)
    }

    override fun paintComponent(g: Graphics) {
      // Draws on a copy of the Graphics so the hint and stroke changes stay off the caller's
      // context; the copy is disposed at the end.
      val g2 = g.create() as Graphics2D
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      // The disc fits the shorter side less 2 pixels and starts at 1, so 26 by 26 gives a 24-pixel
      // disc with room for the ring.
      val size = minOf(width, height) - 2
      g2.color = circleColor
      g2.fillOval(1, 1, size, size)
      if (isHovered) {
        g2.color = circleColor.darker()
        g2.stroke = BasicStroke(2f)
        g2.drawOval(1, 1, size, size)
      }
      g2.color = nameColor
      val metrics = g2.fontMetrics
      g2.drawString(initials, 1 + (size - metrics.stringWidth(initials)) / 2, 1 + (size - metrics.height) / 2 + metrics.ascent)
      g2.dispose()
    }
  }

  fun updateCircleColor(color: Color) {
    circleColor = color
    view.repaint()
  }

  fun updateName(name: String, foreground: Color) {
    // "ada  b lovelace" gives "AB": the empty pieces left by repeated spaces are dropped and only
    // the first two words count.
    initials = name.split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.substring(0, 1).uppercase() }
    nameColor = foreground
    view.repaint()
  }
}
