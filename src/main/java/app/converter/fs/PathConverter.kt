package app.converter.fs

import Za.c_2
import com.facebook.react.bridge.Dynamic
import expo.modules.kotlin.jni.ExpectedType
import java.nio.file.Path
import java.nio.file.Paths
import jb.a_2
import qb.x_2

class PathConverter : x_2() {
	override fun b(): Boolean = false
	override fun c(): ExpectedType = ExpectedType(a_2.STRING)

	/**
	 * The value must already be a String; any other type fails the cast.
	 */
	override fun e(value: Any, options: c_2, isRequired: Boolean): Path = Paths.get(value as String)

	override fun f(value: Dynamic, options: c_2, isRequired: Boolean): Path = Paths.get(value.asString())
}
