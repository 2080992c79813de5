/* Stand-in for Expo's ReactActivityDelegateWrapper: hands each call to the wrapped delegate. */
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

/**
 * Each call goes straight to the wrapped delegate; Expo's real wrapper also notifies its modules'
 * activity lifecycle listeners.
 */
class ReactActivityDelegateWrapper(
    activity: Activity,
    val isNewArchitectureEnabled: Boolean,
    val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override val reactHost: ReactHost?
    get() = delegate.reactHost

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
