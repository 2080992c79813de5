/* Stand-in for React Native's Promise: the answer a native method hands back to JS. */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)
}
