// Plain stand-in of the IDE host platform's client id service: the current client id value, and the ids it knows.
package com.intellij.codeWithMe

class ClientIdService(private val knownIds: Set<String>) {
  var clientIdValue: String? = null

  fun isValid(clientId: ClientId?): Boolean = clientId != null && clientId.value in knownIds
}
