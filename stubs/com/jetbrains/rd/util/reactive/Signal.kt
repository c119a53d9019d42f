// Plain stand-in of the IDE host platform's signal: fires each value to the handlers whose lifetime is alive.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    lifetime.bracketIfAlive(opening = { handlers.add(handler) }, terminationAction = { handlers.remove(handler) })
  }

  fun fire(value: T) {
    handlers.forEach { it(value) }
  }
}
