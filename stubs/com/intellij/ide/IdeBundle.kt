// Plain stand-in of the IDE host platform's message bundle: the host's texts are not here, so the key stands for its text.
package com.intellij.ide

import java.text.MessageFormat

object IdeBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(key, *params)
}
