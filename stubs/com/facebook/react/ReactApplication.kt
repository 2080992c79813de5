/* Stand-in for React Native's ReactApplication: the app's ReactNativeHost and its ReactHost. */
package com.facebook.react

interface ReactApplication {
  fun getReactNativeHost(): ReactNativeHost

  fun getReactHost(): ReactHost
}
