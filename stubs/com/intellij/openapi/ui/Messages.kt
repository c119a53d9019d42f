// Plain stand-in of the IDE host platform's message dialogs, shown through JOptionPane.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

object Messages {
  const val OK: Int = 0
  const val CANCEL: Int = 2

  @JvmStatic
  fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

  @JvmStatic
  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int {
    // This stub ignores project and shows the dialog with no parent, while the platform uses
    // project to choose the dialog's parent window.
    val answer = JOptionPane.showOptionDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                              icon, arrayOf(okText, cancelText), okText)
    return if (answer == 0) OK else CANCEL
  }
}
