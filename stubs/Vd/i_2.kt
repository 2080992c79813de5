/* Stand-in for the Kotlin compiler's KotlinTypeMarker (compiled name Vd.i_2): a type in the type system. */
package Vd

interface i_2
