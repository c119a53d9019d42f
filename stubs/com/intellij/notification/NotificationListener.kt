// Plain stand-in of the IDE host platform's notification listener.
package com.intellij.notification

import javax.swing.event.HyperlinkEvent

interface NotificationListener {
  abstract class Adapter : NotificationListener {
    abstract fun hyperlinkActivated(notificationFromListener: Notification, e: HyperlinkEvent)
  }
}
