/* Stand-in for React Native's ReadableType: the JS type of a value in a ReadableMap or ReadableArray. */
package com.facebook.react.bridge

enum class ReadableType {
  Null,
  Boolean,
  Number,
  String,
  Map,
  Array;

  internal companion object {
    fun of(value: Any?): ReadableType = when (value) {
      null -> Null
      is kotlin.Boolean -> Boolean
      is kotlin.Number -> Number
      is kotlin.String -> String
      is ReadableMap -> Map
      is ReadableArray -> Array
      else -> throw IllegalArgumentException("Not a JS value: $value")
    }
  }
}
