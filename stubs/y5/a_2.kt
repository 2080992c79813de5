/* Stand-in for React Native's @ReactModule (compiled name y5.a_2): a native module's JS name. */
package y5

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class a_2(val name: String)
