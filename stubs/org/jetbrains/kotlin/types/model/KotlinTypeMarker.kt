/* Stand-in for the Kotlin compiler's KotlinTypeMarker: a type in the type system. */
package org.jetbrains.kotlin.types.model

interface KotlinTypeMarker
