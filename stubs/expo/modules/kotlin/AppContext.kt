/* Stand-in for Expo's app context (AppContext) handed to type converters. */
package expo.modules.kotlin

open class AppContext
