/* Stand-in for the Kotlin compiler's JVM annotation names (compiled name jd.I_2). */
package jd

object I_2 {
  /** The enhanced-nullability annotation. */
  const val v = "kotlin.jvm.internal.EnhancedNullability"
}
