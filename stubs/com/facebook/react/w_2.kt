/* Stand-in for React Native's ReactApplication (compiled name w_2): a() the host, b() the ReactHost. */
package com.facebook.react

interface w_2 {
  fun a(): O_2

  fun b(): z_2
}
