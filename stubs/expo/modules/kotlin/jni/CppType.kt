/* Stand-in for Expo's C++ value types (CppType). */
package expo.modules.kotlin.jni

enum class CppType {
  STRING,
}
