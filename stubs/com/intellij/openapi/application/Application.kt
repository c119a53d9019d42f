// Plain stand-in of the IDE host platform's application.
package com.intellij.openapi.application

import javax.swing.SwingUtilities

class Application {
  fun assertIsDispatchThread() {
    check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only, not from ${Thread.currentThread().name}" }
  }
}
