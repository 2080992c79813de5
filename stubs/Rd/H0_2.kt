/* Stand-in for the Kotlin compiler's TypeSystemCommonBackendContext (compiled name Rd.H0_2). */
package Rd

import Vd.i_2

interface H0_2 {
  /** Whether the type carries the annotation of this fully qualified name. */
  fun i_2.w(annotation: String): Boolean
}
