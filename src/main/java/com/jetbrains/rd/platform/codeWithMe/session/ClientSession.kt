/*
 * Holds one client session's fields and writes them to a DataOutput in a fixed order, which any
 * reader must follow field by field.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import java.io.DataOutput
import java.util.Date

data class ClientSession(
  val host: String,
  val user: String,
  val tokenString: String,
  val created: Date?,
  val level: Int,
  val isActive: Boolean,
  val timeoutMillis: Int
) {
  fun write(out: DataOutput) {
    out.writeInt(timeoutMillis)
    out.writeUTF(host)
    out.writeUTF(user)
    out.writeUTF(tokenString)
    // The nullable creation date is written as an int produced by SessionInfo.timestampValue, not
    // as a long.
    out.writeInt(SessionInfo.timestampValue(created))
    out.writeInt(level)
    out.writeBoolean(isActive)
  }

  companion object
}
