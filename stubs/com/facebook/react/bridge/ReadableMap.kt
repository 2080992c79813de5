/* Stand-in for React Native's ReadableMap (as JavaOnlyMap holds it): a JS object handed to native code. */
package com.facebook.react.bridge

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean
  fun nextKey(): String
}

/**
 * Unlike React Native's ReadableMap interface, this class has no hasKey, isNull, getInt or
 * toHashMap.
 */
open class ReadableMap(private val values: Map<String, Any?>) {
  fun keySetIterator(): ReadableMapKeySetIterator {
    val keys = values.keys.iterator()
    return object : ReadableMapKeySetIterator {
      override fun hasNextKey(): Boolean = keys.hasNext()
      override fun nextKey(): String = keys.next()
    }
  }

  fun getType(name: String): ReadableType = ReadableType.of(values[name])
  fun getBoolean(name: String): Boolean = values[name] as Boolean
  fun getDouble(name: String): Double = (values[name] as Number).toDouble()
  fun getString(name: String): String? = values[name] as String?
  fun getMap(name: String): ReadableMap? = values[name] as ReadableMap?
  fun getArray(name: String): ReadableArray? = values[name] as ReadableArray?
}
