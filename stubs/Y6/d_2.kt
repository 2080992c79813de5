/* Stand-in for Play services' GetPhoneNumberHintIntentRequest (compiled name Y6.d_2; play-services-auth is not served). */
package Y6

class d_2 private constructor() {
  class Builder {
    /** build(). */
    fun a(): d_2 = d_2()
  }

  companion object {
    /** builder(). */
    fun e(): Builder = Builder()
  }
}
