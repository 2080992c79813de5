/* Stand-in for Expo's conversion error (compiled name hb.f_2). */
package hb

class f_2(message: String) : Exception(message)
