// Plain stand-in of the IDE host platform's MultiMap: a key holds a collection of values.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MultiMap<K : Any, V> private constructor(private val map: MutableMap<K, MutableCollection<V>>) {
  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun putValue(key: K, value: V) {
    map.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(value)
  }

  fun remove(key: K, value: V): Boolean {
    val values = map[key] ?: return false
    val removed = values.remove(value)
    if (values.isEmpty()) map.remove(key, values)
    return removed
  }

  companion object {
    @JvmStatic
    fun <K : Any, V> createConcurrent(): MultiMap<K, V> = MultiMap(ConcurrentHashMap())
  }
}
