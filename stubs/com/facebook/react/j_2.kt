/*
 * Stand-in for React Native's generated PackageList (compiled name j_2): the autolinked packages.
 * This app autolinks no native package of its own, so a() starts the list empty.
 */
package com.facebook.react

class j_2(private val host: O_2) {
  fun a(): ArrayList<Any> = ArrayList()
}
