/*
 * Turns a React Native ReadableMap into plain Kotlin maps and lists. toMap and toList call each
 * other for nested maps and arrays, so the whole tree is converted and the result holds only
 * Booleans, Doubles, Strings, maps and lists.
 */
package app.bridge.mapper

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

internal object ReadableConverter {
	fun toMap(readableMap: ReadableMap): Map<String, Any> {
		val map = mutableMapOf<String, Any>()
		val iterator = readableMap.keySetIterator()
		while (iterator.hasNextKey()) {
			val key = iterator.nextKey()
			// Null entries and null strings both become an empty string, so the map never holds
			// null. Every number arrives as a Double, so 3 from JavaScript becomes 3.0.
			map[key] = when (readableMap.getType(key)) {
				ReadableType.Null -> ""
				ReadableType.Boolean -> readableMap.getBoolean(key)
				ReadableType.Number -> readableMap.getDouble(key)
				ReadableType.String -> readableMap.getString(key) ?: ""
				ReadableType.Map -> toMap(readableMap.getMap(key)!!)
				ReadableType.Array -> toList(readableMap.getArray(key)!!)
			}
		}
		return map
	}

	private fun toList(array: ReadableArray): List<Any?> {
		val list = ArrayList<Any?>()
		// Uses the same type mapping as toMap, applied by index instead of by key.
		for (i in 0..<array.size()) {
			list.add(
				when (array.getType(i)) {
					ReadableType.Null -> ""
					ReadableType.Boolean -> array.getBoolean(i)
					ReadableType.Number -> array.getDouble(i)
					ReadableType.String -> array.getString(i) ?: ""
					ReadableType.Map -> toMap(array.getMap(i)!!)
					ReadableType.Array -> toList(array.getArray(i)!!)
				}
			)
		}
		return list
	}
}
