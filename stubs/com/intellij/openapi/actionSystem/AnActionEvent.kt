// Plain stand-in of the IDE host platform's action event.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val project: Project?)
