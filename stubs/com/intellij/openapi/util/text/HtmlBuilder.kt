// Plain stand-in of the IDE host platform's HTML builder.
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val html = StringBuilder()

  fun append(chunk: HtmlChunk): HtmlBuilder {
    html.append(chunk)
    return this
  }

  override fun toString(): String = html.toString()
}
