/* Stand-in for React Native's ReadableArray (as JavaOnlyArray holds it): a JS array handed to native code. */
package com.facebook.react.bridge

open class ReadableArray(private val values: List<Any?>) {
  fun size(): Int = values.size
  fun getType(index: Int): ReadableType = ReadableType.of(values[index])
  fun getBoolean(index: Int): Boolean = values[index] as Boolean
  fun getDouble(index: Int): Double = (values[index] as Number).toDouble()
  fun getString(index: Int): String? = values[index] as String?
  fun getMap(index: Int): ReadableMap? = values[index] as ReadableMap?
  fun getArray(index: Int): ReadableArray? = values[index] as ReadableArray?
}
