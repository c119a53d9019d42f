// Plain stand-in of the IDE host platform's switch for the new user interface, read from a system property.
package com.intellij.ui

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = java.lang.Boolean.getBoolean("ide.experimental.ui")
}
