/* Stand-in for Expo's C++ value types (compiled name jb.a_2). */
package jb

enum class a_2 {
  STRING,
}
