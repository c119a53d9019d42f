// Plain stand-in of the IDE host platform's popup factory: a popup is active while a Swing popup menu is open.
package com.intellij.openapi.ui.popup

import javax.swing.MenuSelectionManager

class JBPopupFactory private constructor() {
  val isPopupActive: Boolean get() = MenuSelectionManager.defaultManager().selectedPath.isNotEmpty()

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
