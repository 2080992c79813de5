package app.converter.fs

import Za.c_2
import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.ExpectedType
import hb.f_2
import java.io.File
import jb.a_2
import qb.x_2

class FileConverter : x_2() {
	override fun b(): Boolean = false
	override fun c(): ExpectedType = ExpectedType(a_2.STRING)

	override fun e(value: Any, options: c_2, isRequired: Boolean): File = File(value as String)

	/**
	 * When asString returns null, this throws f_2 naming the value's type instead of building a
	 * File.
	 */
	override fun f(value: Dynamic, options: c_2, isRequired: Boolean): File {
		val str = value.asString() ?: throw f_2("Cannot convert ${value.type} to File")
		return File(str)
	}
}
