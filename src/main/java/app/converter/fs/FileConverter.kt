/*
 * Converts JavaScript string arguments into java.io.File values for Expo module functions, and
 * declares a string as the native type it expects.
 */
package app.converter.fs

import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.jni.CppType
import expo.modules.kotlin.jni.ExpectedType
import expo.modules.kotlin.types.DynamicAwareTypeConverters
import hb.f_2
import java.io.File

class FileConverter : DynamicAwareTypeConverters() {
	override fun isTrivial(): Boolean = false
	override fun getCppRequiredTypes(): ExpectedType = ExpectedType(CppType.STRING)

	/**
	 * Assumes the value is a String; any other type throws ClassCastException.
	 */
	override fun convertFromAny(value: Any, context: AppContext, isRequired: Boolean): File = File(value as String)

	override fun convertFromDynamic(value: Dynamic, context: AppContext, isRequired: Boolean): File {
		// If the Dynamic gives no string, f_2 is thrown with the received type in its message.
		val str = value.asString() ?: throw f_2("Cannot convert ${value.type} to File")
		return File(str)
	}
}
