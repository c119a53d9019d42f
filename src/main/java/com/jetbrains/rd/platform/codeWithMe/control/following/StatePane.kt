package com.jetbrains.rd.platform.codeWithMe.control.following

import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

// A pane that tells the state of following
interface StatePane {
  val view: JComponent
}

val NEW_UI_TEXT_COLOR: Color = Color(0xDFE1E5)

fun createPane(): JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply { isOpaque = true }
