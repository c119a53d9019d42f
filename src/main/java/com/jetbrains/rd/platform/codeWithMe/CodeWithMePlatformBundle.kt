package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

// The texts of the plug-in, from messages/CodeWithMePlatformBundle.properties; its keys are hidden strings,
// so no properties text stands here
object CodeWithMePlatformBundle {
  private const val BUNDLE = "messages.CodeWithMePlatformBundle"

  fun message(key: String, vararg params: Any?): String =
    MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), *params)
}
