// Plain stand-in of the IDE host platform's client id; the host sets the local id and the service.
package com.intellij.codeWithMe

import com.intellij.openapi.diagnostic.Logger

data class ClientId(val value: String) {
  companion object {
    @JvmStatic
    var localId: ClientId? = null

    @JvmStatic
    var cachedService: ClientIdService? = null

    @JvmStatic
    val clientIdLogger: Logger = Logger.getInstance(ClientId::class.java)
  }
}
