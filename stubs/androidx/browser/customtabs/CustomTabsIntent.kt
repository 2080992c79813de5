/*
 * Stand-in for androidx.browser's CustomTabsIntent (androidx.browser is not served): opens the URL
 * in the browser through a plain VIEW intent.
 */
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor(val intent: Intent) {

    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent)
    }

    class Builder {
        fun build(): CustomTabsIntent = CustomTabsIntent(Intent(Intent.ACTION_VIEW))
    }
}
