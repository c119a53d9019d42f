// Plain stand-in of the IDE host platform's HTML chunk: an element with escaped text.
package com.intellij.openapi.util.text

class HtmlChunk private constructor(private val tag: String, private val content: String) {
  fun addText(text: String): HtmlChunk =
    HtmlChunk(tag, content + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))

  override fun toString(): String = "<$tag>$content</$tag>"

  companion object {
    @JvmStatic
    fun div(): HtmlChunk = HtmlChunk("div", "")
  }
}
