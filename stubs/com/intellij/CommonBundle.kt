// Plain stand-in of the IDE host platform's common texts.
package com.intellij

object CommonBundle {
  @JvmStatic
  fun getOkButtonText(): String = "OK"

  @JvmStatic
  fun getCancelButtonText(): String = "Cancel"
}
