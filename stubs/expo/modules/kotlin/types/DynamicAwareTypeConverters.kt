/* Stand-in for Expo's type-converter base (DynamicAwareTypeConverters): converts a JS value to a Kotlin type. */
package expo.modules.kotlin.types

import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.jni.ExpectedType

abstract class DynamicAwareTypeConverters {
  /** Whether the value passes through unconverted. */
  abstract fun isTrivial(): Boolean

  /** The JS type the converter accepts. */
  abstract fun getCppRequiredTypes(): ExpectedType

  /** Converts a plain value. */
  abstract fun convertFromAny(value: Any, context: AppContext, isRequired: Boolean): Any

  /** Converts a value handed over from JS. */
  abstract fun convertFromDynamic(value: Dynamic, context: AppContext, isRequired: Boolean): Any
}
