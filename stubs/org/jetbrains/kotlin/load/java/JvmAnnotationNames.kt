/* Stand-in for the Kotlin compiler's JVM annotation names (JvmAnnotationNames). */
package org.jetbrains.kotlin.load.java

object JvmAnnotationNames {
  /** The enhanced-nullability annotation. */
  const val ENHANCED_NULLABILITY_ANNOTATION = "kotlin.jvm.internal.EnhancedNullability"
}
