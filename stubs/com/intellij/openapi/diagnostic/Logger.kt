// Plain stand-in of the IDE host platform's logger: writes through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = logger.isLoggable(Level.FINER)
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  fun trace(message: String) = logger.finer(message)
  fun debug(message: String, t: Throwable?) = logger.log(Level.FINE, message, t)
  fun debug(t: Throwable) = logger.log(Level.FINE, t.message, t)
  fun info(message: String) = logger.info(message)
  fun warn(message: String) = logger.warning(message)
  fun warn(message: String, t: Throwable) = logger.log(Level.WARNING, message, t)
  fun error(message: String) = logger.severe(message)
  fun error(message: String, t: Throwable) = logger.log(Level.SEVERE, message, t)

  companion object {
    // This stub names the logger by the plain class name, while the platform's Logger.getInstance
    // adds "#" in front of it.
    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cl.name))
  }
}
