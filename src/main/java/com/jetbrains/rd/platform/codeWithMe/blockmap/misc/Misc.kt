/*
 * Inflates a zlib stream into a buffer the caller has already sized, and throws unless the stream
 * ends exactly when the buffer is full.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap.misc

import java.util.zip.Inflater

// Inflates zipped into out, which has the size of the inflated data
fun decompress(zipped: ByteArray, out: ByteArray) {
  val inflater = Inflater()
  try {
    inflater.setInput(zipped)
    var written = 0
    while (written < out.size && !inflater.finished()) {
      val n = inflater.inflate(out, written, out.size - written)
      // A zero return while more input or a dictionary is wanted means nothing more can come, so
      // the loop stops instead of spinning.
      if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
      written += n
    }
    if (written != out.size || !inflater.finished()) throw RuntimeException("Inflated ${written} bytes, expected ${out.size}")
  } finally {
    inflater.end()
  }
}
