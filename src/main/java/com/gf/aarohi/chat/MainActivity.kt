package com.gf.aarohi.chat

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import dpmods.yt.tg.Dialog.DPDialog
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

    /**
     * Returns without changes for a null intent, missing data, or any other scheme or host. The
     * flags set here stay until AarohiAppStateModule.stopIncomingCallAlert clears them.
     */
    private fun handleIncomingCallIntent(callIntent: Intent?) {
        val data = callIntent?.data ?: return
        if (data.scheme != "aarohi" || data.host != "incoming-call") {
            return
        }

        // The activity methods exist from API 27; earlier releases get the same effect through
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DPDialog.dpmods(this)
        handleIncomingCallIntent(intent)
        SplashScreenManager.registerOnActivity(this)
        // Passes null rather than savedInstanceState, so super never restores saved state.
        super.onCreate(null)
    }

    override fun invokeDefaultOnBackPressed() {
        // On API 30 and lower, back moves the task to the background instead of finishing it, and
        // super.invokeDefaultOnBackPressed runs only when moveTaskToBack returns false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                super.invokeDefaultOnBackPressed()
            }
        } else {
            super.invokeDefaultOnBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later getIntent calls return this link instead of the
        // launch intent.
        setIntent(intent)
        handleIncomingCallIntent(intent)
    }

    /**
     * Returns the name of the main component registered from JavaScript, e.g. "MoviesApp".
     */
    protected fun getMainComponentName(): String = "main"

    /**
     * Returns the activity delegate for the main component, wrapped in the host's delegate.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(this, getMainComponentName(), fabricEnabled) {})
    }
}
