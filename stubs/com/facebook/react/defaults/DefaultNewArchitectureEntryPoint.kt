/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: fabricEnabled tells whether Fabric
 * is on, and the release level decides it.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel? = null

  val fabricEnabled: Boolean
    get() = releaseLevel != null
}
