// Plain stand-in of the IDE host platform's system information, read from os.name.
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField
  val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
}
