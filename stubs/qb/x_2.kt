/* Stand-in for Expo's type-converter base (compiled name qb.x_2): converts a JS value to a Kotlin type. */
package qb

import Za.c_2
import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.ExpectedType

abstract class x_2 {
  /** Whether the value passes through unconverted. */
  abstract fun b(): Boolean

  /** The JS type the converter accepts. */
  abstract fun c(): ExpectedType

  /** Converts a plain value. */
  abstract fun e(value: Any, options: c_2, isRequired: Boolean): Any

  /** Converts a value handed over from JS. */
  abstract fun f(value: Dynamic, options: c_2, isRequired: Boolean): Any
}
