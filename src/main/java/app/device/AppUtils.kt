package app.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.util.Base64
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Utility functions for app-related operations.
 */
object AppUtils {

    /** Cached signature hash to avoid repeated computations. */
    private var cachedSignatureHash = ""

    /**
     * Retrieves the signature hash of the app.
     *
     * @param context The Android context.
     * @return A string representing the app's signature hash, or an empty string if an error occurs.
     */
    fun getSignatureHash(context: Context): String {
        // A blank value means nothing is cached yet, so failed lookups are retried on every call.
        // The first successful hash is kept for the life of the process.
        if (cachedSignatureHash.isNotBlank()) {
            return cachedSignatureHash
        }
        val appContext = context.applicationContext
        val packageManager = appContext.packageManager
        val packageName = appContext.packageName
        try {
            val signatures: Array<Signature>?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo = packageInfo.signingInfo!!
                // With one signer, the rotation history is used. Index 0 of that history is the
                // original certificate, so the hash stays the same after key rotation.
                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.apkContentsSigners
                } else {
                    signatures = signingInfo.signingCertificateHistory
                }
            } else {
                val packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                )
                @Suppress("DEPRECATION")
                signatures = packageInfo.signatures
            }

            val appSignatures: MutableList<String> = ArrayList()
            // Every signature is hashed, but only the first one is cached and returned.
            for (signature in signatures!!) {
                try {
                    // The hashed input is "<package> <certificate chars>". SHA-256 gives 32 bytes,
                    // which is 43 Base64 characters with no padding and no line breaks.
                    val signatureString =
                        String.format("%s %s", packageName, signature.toCharsString())
                    val md = MessageDigest.getInstance("SHA-256")
                    md.update(signatureString.toByteArray(Charsets.UTF_8))
                    val digest = md.digest()
                    val hash = Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP)
                    appSignatures.add(hash)
                } catch (e: NoSuchAlgorithmException) {
                    return ""
                } catch (e: UnsupportedEncodingException) {
                    return ""
                }
            }
            // An empty signature array leaves the cache blank, so "" is returned.
            if (appSignatures.isNotEmpty()) {
                cachedSignatureHash = appSignatures[0]
            }
            return cachedSignatureHash
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        } catch (e: UnsupportedOperationException) {
            return ""
        }
    }

    /**
     * Checks if a package is enabled.
     *
     * @param packageManager The PackageManager instance.
     * @param packageName    The package name to check.
     * @return True if the package is enabled, false otherwise.
     */
    fun isPackageEnabled(packageManager: PackageManager, packageName: String): Boolean {
        try {
            // A package that is not installed counts as not enabled.
            return packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    /**
     * Determines if WhatsApp or WhatsApp Business is installed and enabled on the device.
     *
     * @param context The Android context.
     * @return True if WhatsApp or WhatsApp Business is installed and enabled, false otherwise.
     */
    fun isWhatsAppInstalled(context: Context): Boolean {
        val packageManager = context.packageManager
        // True if either package is installed and enabled.
        val isInstalled = isPackageEnabled(packageManager, "com.whatsapp")
        return isInstalled || isPackageEnabled(packageManager, "com.whatsapp.w4b")
    }

    /**
     * Opens a link using implicit intent action view.
     *
     * @param activity The Activity instance to start the intent.
     * @param link     The URL link to open.
     * @return A [Result] containing the outcome of the operation.
     */
    fun openLink(activity: Activity, link: String): Result<Unit> {
        return try {
            val uri = Uri.parse(link)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The new-task flag opens the target in its own task. A missing handler or another
            // exception is returned as a failure, not thrown.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun String.base64Encode(): String {
        // NO_WRAP keeps the result on one line. Padding is kept, unlike in the signature hash.
        return Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
