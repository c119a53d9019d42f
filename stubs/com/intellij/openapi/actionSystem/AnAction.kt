// Plain stand-in of the IDE host platform's action: the host calls actionPerformed.
package com.intellij.openapi.actionSystem

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
}
