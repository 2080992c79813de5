/* Stand-in for Play services' Identity sign-in client (compiled name Y6.f_2; play-services-auth is not served): the phone-number hint picker. */
package Y6

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object f_2 {
  /** The picker's action, and the result extra that holds the chosen number. */
  const val ACTION_PHONE_NUMBER_HINT = "com.google.android.gms.auth.api.identity.PHONE_NUMBER_HINT"
  const val EXTRA_PHONE_NUMBER = "phone_number"

  /** getSignInClient(Activity). */
  fun b(context: Context): SignInClient = SignInClient(context)

  /** getSignInClient(Context). */
  fun c(context: Context): SignInClient = SignInClient(context)

  class SignInClient(private val context: Context) {
    /** getPhoneNumberHintIntent: the picker to launch for a result. */
    fun b(request: d_2): Task<PendingIntent> =
        Task.run {
          PendingIntent.getActivity(
              context,
              0,
              Intent(ACTION_PHONE_NUMBER_HINT).setPackage(context.packageName),
              PendingIntent.FLAG_IMMUTABLE)
        }

    /** getPhoneNumberFromIntent: the number the picker returned; throws when there is none. */
    fun h(intent: Intent?): String =
        intent?.getStringExtra(EXTRA_PHONE_NUMBER)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("No phone number in the hint result")
  }

  /** A finished Task: listeners added later are called at once with its result or failure. */
  class Task<T> private constructor(private val result: T?, private val failure: Exception?) {
    /** addOnSuccessListener. */
    fun f(listener: (T) -> Unit): Task<T> {
      if (failure == null) listener(result as T)
      return this
    }

    /** addOnFailureListener. */
    fun d(listener: (Exception) -> Unit): Task<T> {
      failure?.let(listener)
      return this
    }

    companion object {
      fun <T> run(block: () -> T): Task<T> =
          try {
            Task(block(), null)
          } catch (e: Exception) {
            Task(null, e)
          }
    }
  }
}
