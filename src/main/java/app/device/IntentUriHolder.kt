package app.device

import android.net.Uri

/**
 * Holds the deep link the app was launched with.
 */
class IntentUriHolder {
    @Volatile
    private var uri: Uri? = null

    fun getUri(): Uri? = uri

    fun setUri(uri: Uri?) {
        this.uri = uri
    }
}
