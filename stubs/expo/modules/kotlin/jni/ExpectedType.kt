/* Stand-in for Expo's ExpectedType: the C++ type a converter expects. */
package expo.modules.kotlin.jni

import jb.a_2

class ExpectedType(val type: a_2)
