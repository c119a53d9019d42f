/*
 * Holds one Logger, created when the object is first used, for the code of this package.
 */
package com.intellij.codeWithMe.ui

import com.intellij.openapi.diagnostic.Logger

object AccessNotification {
  val LOG: Logger = Logger.getInstance(AccessNotification::class.java)
}
