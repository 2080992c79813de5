/*
 * Stand-in for React Native's generated PackageList: the autolinked packages. This app autolinks
 * no native package of its own, so packages starts empty.
 */
package com.facebook.react

class PackageList(private val host: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
