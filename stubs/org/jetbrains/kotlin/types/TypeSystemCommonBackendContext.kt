/* Stand-in for the Kotlin compiler's TypeSystemCommonBackendContext. */
package org.jetbrains.kotlin.types

import org.jetbrains.kotlin.types.model.KotlinTypeMarker

interface TypeSystemCommonBackendContext {
  /** Whether the type carries the annotation of this fully qualified name. */
  fun KotlinTypeMarker.hasAnnotation(annotation: String): Boolean
}
