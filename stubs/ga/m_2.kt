/* Stand-in for Expo's ReactActivityDelegateWrapper (compiled name ga.m_2): hands each call to the wrapped delegate. */
package ga

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.u_2
import com.facebook.react.z_2

class m_2(activity: Activity, val isNewArchitectureEnabled: Boolean, val delegate: u_2) :
    u_2(activity, delegate.mainComponentName) {
  override val reactHost: z_2?
    get() = delegate.reactHost

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
