// Plain stand-in of the IDE host platform's notification: no balloon is shown here, so hiding one does nothing.
package com.intellij.notification

class Notification {
  var isExpired: Boolean = false
    private set

  fun hideBalloon() {}

  fun expire() {
    isExpired = true
  }
}
