/* Stand-in for React Native's ReleaseLevel (compiled name j5.e_2). */
package j5

enum class e_2 {
  STABLE
}
