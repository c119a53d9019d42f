// Plain stand-in of the IDE host platform's background progress: runs the block on a background thread with an indicator,
// and cancels it when the lifetime ends.
package com.intellij.openapi.rd.util

import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class BackgroundProgress(val indicator: ProgressIndicator)

fun <T> Lifetime.startUnderBackgroundProgressAsync(title: String, canBeCancelled: Boolean, action: BackgroundProgress.() -> T): Deferred<T> {
  val deferred = CoroutineScope(Dispatchers.IO + CoroutineName(title)).async { BackgroundProgress(ProgressIndicator()).action() }
  onTermination { if (canBeCancelled) deferred.cancel() }
  return deferred
}
