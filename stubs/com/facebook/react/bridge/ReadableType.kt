/* Stand-in for React Native's ReadableType: the kind of a JS value. */
package com.facebook.react.bridge

enum class ReadableType {
  Null,
  Boolean,
  Number,
  String,
  Map,
  Array,
}
