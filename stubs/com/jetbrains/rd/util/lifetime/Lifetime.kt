// Plain stand-in of the IDE host platform's lifetime: alive until its definition terminates it,
// then runs its termination actions, last added first.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayDeque<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  fun onTermination(action: () -> Unit) {
    val runNow = synchronized(actions) {
      if (isAlive) actions.addLast(action)
      !isAlive
    }
    if (runNow) action()
  }

  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? = synchronized(actions) {
    if (!isAlive) return null
    val result = opening()
    actions.addLast(terminationAction)
    result
  }

  protected fun terminateLifetime() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateLifetime()
}
