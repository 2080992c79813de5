/* Stand-in for React Native's DefaultReactActivityDelegate (compiled name b_2). */
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.u_2

open class b_2(activity: Activity, mainComponentName: String, val fabricEnabled: Boolean) :
    u_2(activity, mainComponentName)
