/* Stand-in for Expo's ExpectedType: the C++ type a converter expects. */
package expo.modules.kotlin.jni

class ExpectedType(val type: CppType)
