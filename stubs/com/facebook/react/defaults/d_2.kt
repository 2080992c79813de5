/* Stand-in for React Native's DefaultReactNativeHost (compiled name d_2). */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.O_2

abstract class d_2(application: Application) : O_2(application)
