/*
 * Converts JavaScript string arguments into java.nio.file.Path values for Expo module functions,
 * and declares a string as the native type it expects.
 */
package app.converter.fs

import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.jni.CppType
import expo.modules.kotlin.jni.ExpectedType
import expo.modules.kotlin.types.DynamicAwareTypeConverters
import java.nio.file.Path
import java.nio.file.Paths

class PathConverter : DynamicAwareTypeConverters() {
	override fun isTrivial(): Boolean = false
	override fun getCppRequiredTypes(): ExpectedType = ExpectedType(CppType.STRING)

	/**
	 * Paths.get resolves the string against the default file system, so a relative string gives a
	 * relative Path.
	 */
	override fun convertFromAny(value: Any, context: AppContext, isRequired: Boolean): Path = Paths.get(value as String)

	override fun convertFromDynamic(value: Dynamic, context: AppContext, isRequired: Boolean): Path = Paths.get(value.asString())
}
