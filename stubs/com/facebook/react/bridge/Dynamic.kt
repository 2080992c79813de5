/* Stand-in for React Native's Dynamic (a JS value of any type) and DynamicFromObject, which wraps a value. */
package com.facebook.react.bridge

interface Dynamic {
  val type: ReadableType

  fun asString(): String?
}

class DynamicFromObject(private val value: Any?) : Dynamic {
  override val type: ReadableType
    get() =
      when (value) {
        null -> ReadableType.Null
        is Boolean -> ReadableType.Boolean
        is Number -> ReadableType.Number
        is String -> ReadableType.String
        is Map<*, *> -> ReadableType.Map
        else -> ReadableType.Array
      }

  override fun asString(): String? = value as? String
}
