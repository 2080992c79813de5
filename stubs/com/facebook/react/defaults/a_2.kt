/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (compiled name a_2): a() whether
 * Fabric is on, e(level) sets the release level that decides it.
 */
package com.facebook.react.defaults

import j5.e_2

object a_2 {
  var releaseLevel: e_2? = null
    private set

  fun a(): Boolean = releaseLevel != null

  fun e(level: e_2) {
    releaseLevel = level
  }
}
