/* Stand-in for Expo's app context (compiled name Za.c_2) handed to type converters. */
package Za

open class c_2
