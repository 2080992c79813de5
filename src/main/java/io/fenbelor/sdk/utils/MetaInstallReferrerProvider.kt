package io.fenbelor.sdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * MetaInstallReferrerProvider retrieves the Meta Install Referrer by querying
 * content providers from Facebook, Instagram, or Facebook Lite apps.
 * 
 * Content Provider Authorities:
 * - Facebook: com.facebook.katana.provider.InstallReferrerProvider
 * - Instagram: com.instagram.contentprovider.InstallReferrerProvider
 * - Facebook Lite: com.facebook.lite.provider.InstallReferrerProvider
 * 
 * URI Format: content://<authority>/<facebook_app_id>
 * 
 * The Facebook App ID is read from the AndroidManifest.xml metadata.
 * 
 * @param context Context for PackageManager and ContentResolver access
 */
class MetaInstallReferrerProvider(
    private val context: Context
) {
    /**
     * The authorities and column names below are matched by the providers of other apps, so
     * changing any of them changes what is queried.
     */
    companion object {
        private const val TAG = "MetaInstallReferrer"
        private const val QUERY_TIMEOUT_MS = 5000L
        
        // Manifest metadata keys
        private const val FACEBOOK_SDK_APP_ID_KEY = "com.facebook.sdk.ApplicationId"
        private const val FENBELOR_FACEBOOK_APP_ID_KEY = "com.fenbelor.FacebookApplicationId"
        
        // Content provider authorities for Meta apps
        private const val FACEBOOK_PROVIDER_AUTHORITY = "com.facebook.katana.provider.InstallReferrerProvider"
        private const val INSTAGRAM_PROVIDER_AUTHORITY = "com.instagram.contentprovider.InstallReferrerProvider"
        private const val FACEBOOK_LITE_PROVIDER_AUTHORITY = "com.facebook.lite.provider.InstallReferrerProvider"
        
        // Cursor column names
        private const val COLUMN_INSTALL_REFERRER = "install_referrer"
        private const val COLUMN_IS_CT = "is_ct"
        private const val COLUMN_ACTUAL_TIMESTAMP = "actual_timestamp"
    }

    /**
     * Retrieve the Meta Install Referrer by querying content providers.
     * 
     * The Facebook App ID is read from the AndroidManifest.xml metadata; if it is
     * missing, an empty map is returned.
     * 
     * Uses the first Meta app provider found, in this order:
     * 1. Facebook
     * 2. Instagram
     * 3. Facebook Lite
     * 
     * @return Map with install_referrer, is_ct, actual_timestamp, and source,
     *         or meta_referrer_error on failure
     */
    suspend fun getMetaInstallReferrerData(): Map<String, Any?> = withContext(Dispatchers.IO) {
        // Every early exit returns this map as it is, so a missing App ID, no installed provider
        // or an empty referrer all give an empty map.
        val result = mutableMapOf<String, Any?>()

        try {
            // Step 1: Get Facebook App ID from AndroidManifest.xml
            val facebookAppId = getFacebookAppId()
            
            if (facebookAppId.isNullOrEmpty()) {
                Log.d(TAG, "Facebook App ID not found in manifest. Skipping Meta Install Referrer collection.")
                return@withContext result
            }
            
            
            Log.d(TAG, "Found Facebook App ID in manifest: ${maskAppId(facebookAppId)}")
            
            // Step 2: Query content providers with the Facebook App ID
            val metaData = queryMetaContentProvider(facebookAppId)
            if (metaData != null) {
                result.putAll(metaData)
                Log.d(TAG, "Successfully retrieved Meta install referrer from ${metaData["source"]}")
            } else {
                Log.d(TAG, "No Meta install referrer data available")
            }
        } catch (e: Exception) {
            // getFacebookAppId and the provider query catch their own exceptions, so this mostly
            // sees the timeout from withTimeout, reported under meta_referrer_error with its
            // message.
            Log.w(TAG, "Error retrieving Meta install referrer: ${e.message}")
            result["meta_referrer_error"] = e.message ?: "Unknown error"
        }

        result
    }
    
    /**
     * Get the Facebook App ID from AndroidManifest.xml metadata.
     * 
     * @return Facebook App ID or null if not found
     */
    private fun getFacebookAppId(): String? {
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            
            // metaData is null when the application declares no meta-data. A value stored as a
            // non-string type reads as null from getString and counts as absent.
            appInfo.metaData?.let { metaData ->
                // Try Facebook SDK standard key first
                if (metaData.containsKey(FACEBOOK_SDK_APP_ID_KEY)) {
                    val appId = metaData.getString(FACEBOOK_SDK_APP_ID_KEY)
                    if (!appId.isNullOrEmpty()) {
                        Log.d(TAG, "Found Facebook SDK App ID in manifest")
                        // let is inline, so this returns from getFacebookAppId itself. An empty
                        // value under the SDK key falls through to the FenbeLor key.
                        return appId
                    }
                }
                
                // Fallback to FenbeLor-specific key
                if (metaData.containsKey(FENBELOR_FACEBOOK_APP_ID_KEY)) {
                    val appId = metaData.getString(FENBELOR_FACEBOOK_APP_ID_KEY)
                    if (!appId.isNullOrEmpty()) {
                        Log.d(TAG, "Found FenbeLor Facebook App ID in manifest")
                        return appId
                    }
                }
            }
            
            null
        } catch (e: Exception) {
            Log.w(TAG, "Error reading Facebook App ID from manifest: ${e.message}")
            null
        }
    }

    /**
     * Query the Meta content provider with the given Facebook App ID.
     * Uses the first provider found among Facebook, Instagram, and Facebook Lite,
     * and gives up after QUERY_TIMEOUT_MS.
     * 
     * Queried cursor columns:
     * - install_referrer (String)
     * - is_ct (int)
     * - actual_timestamp (long)
     * 
     * @param facebookAppId The Facebook App ID from manifest
     * @return Map with referrer data including source, or null if unavailable
     */
    private suspend fun queryMetaContentProvider(facebookAppId: String): Map<String, Any?>? = 
        withTimeout(QUERY_TIMEOUT_MS) {
            withContext(Dispatchers.IO) {
                var cursor: Cursor? = null
                try {
                    // Determine which Meta app is installed and use its provider
                    val uri = when {
                        // The order of these branches sets the priority when several apps are
                        // installed. resolveContentProvider returns null when the app is absent or
                        // not visible to this app.
                        context.packageManager.resolveContentProvider(
                            FACEBOOK_PROVIDER_AUTHORITY, 0
                        ) != null -> {
                            Log.d(TAG, "Facebook app provider found")
                            Uri.parse("content://$FACEBOOK_PROVIDER_AUTHORITY/$facebookAppId")
                        }
                        context.packageManager.resolveContentProvider(
                            INSTAGRAM_PROVIDER_AUTHORITY, 0
                        ) != null -> {
                            Log.d(TAG, "Instagram app provider found")
                            Uri.parse("content://$INSTAGRAM_PROVIDER_AUTHORITY/$facebookAppId")
                        }
                        context.packageManager.resolveContentProvider(
                            FACEBOOK_LITE_PROVIDER_AUTHORITY, 0
                        ) != null -> {
                            Log.d(TAG, "Facebook Lite app provider found")
                            Uri.parse("content://$FACEBOOK_LITE_PROVIDER_AUTHORITY/$facebookAppId")
                        }
                        else -> {
                            Log.d(TAG, "No Meta app provider found (Facebook, Instagram, or Facebook Lite)")
                            // Leaving the block this way still runs the finally below, with cursor
                            // still null.
                            return@withContext null
                        }
                    }

                    val projection = arrayOf(
                        COLUMN_INSTALL_REFERRER,
                        COLUMN_IS_CT,
                        COLUMN_ACTUAL_TIMESTAMP
                    )

                    // No selection or sort order is passed, because the App ID in the URI path
                    // selects the data. query may return null, which is checked next.
                    cursor = context.contentResolver.query(uri, projection, null, null, null)

                    if (cursor == null) {
                        Log.d(TAG, "Cursor is NULL - no data returned from provider")
                        return@withContext null
                    }

                    // Cursor is not null, check contents
                    Log.d(TAG, "Cursor is NOT null. Column count: ${cursor.columnCount}")
                    Log.d(TAG, "Cursor row count: ${cursor.count}")
                    
                    // Log all column names
                    val columnNames = cursor.columnNames
                    Log.d(TAG, "Available columns: ${columnNames.joinToString(", ")}")

                    // Only the first row is read, and any further rows are ignored.
                    if (!cursor.moveToFirst()) {
                        Log.d(TAG, "Cursor is empty (no rows) - moveToFirst() returned false")
                        return@withContext null
                    }

                    // Log the whole first row in a JSON-like format
                    try {
                        // This dump is for logging only. Its own catch keeps a read failure here
                        // from stopping the extraction below.
                        val cursorData = mutableMapOf<String, Any?>()
                        for (i in 0 until cursor.columnCount) {
                            val columnName = cursor.getColumnName(i)
                            val value = when (cursor.getType(i)) {
                                Cursor.FIELD_TYPE_NULL -> null
                                // INTEGER columns are read as Long, so large timestamps are not
                                // cut short in the log.
                                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                                Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                                Cursor.FIELD_TYPE_BLOB -> "<BLOB data>"
                                else -> "<Unknown type>"
                            }
                            cursorData[columnName] = value
                        }
                        Log.d(TAG, "Cursor data (JSON-like): $cursorData")
                    } catch (e: Exception) {
                        Log.w(TAG, "Error printing cursor data: ${e.message}")
                    }

                    // getColumnIndex returns -1 for a missing column. Only install_referrer is
                    // required. The is_ct and actual_timestamp keys are left out of the map when
                    // their columns are absent.
                    val referrerIndex = cursor.getColumnIndex(COLUMN_INSTALL_REFERRER)
                    val isCtIndex = cursor.getColumnIndex(COLUMN_IS_CT)
                    val timestampIndex = cursor.getColumnIndex(COLUMN_ACTUAL_TIMESTAMP)

                    if (referrerIndex < 0) {
                        Log.w(TAG, "install_referrer column not found in cursor")
                        return@withContext null
                    }

                    val installReferrer = cursor.getString(referrerIndex)

                    if (installReferrer.isNullOrEmpty()) {
                        Log.d(TAG, "install_referrer is empty")
                        return@withContext null
                    }

                    val result = mutableMapOf<String, Any?>()
                    result["install_referrer"] = installReferrer

                    if (isCtIndex >= 0) {
                        result["is_ct"] = cursor.getInt(isCtIndex)
                    }

                    if (timestampIndex >= 0) {
                        result["actual_timestamp"] = cursor.getLong(timestampIndex)
                    }
                    
                    // Add source information
                    result["source"] = when (uri.authority) {
                        FACEBOOK_PROVIDER_AUTHORITY -> "facebook"
                        INSTAGRAM_PROVIDER_AUTHORITY -> "instagram"
                        FACEBOOK_LITE_PROVIDER_AUTHORITY -> "facebook_lite"
                        else -> "unknown"
                    }

                    Log.d(TAG, "Retrieved Meta install referrer from ${result["source"]} (length: ${installReferrer.length}, is_ct: ${result["is_ct"]})")

                    return@withContext result

                } catch (e: SecurityException) {
                    // A provider guarded by a permission this app lacks throws SecurityException.
                    // Like any other failure here, it yields null and is not rethrown.
                    Log.w(TAG, "Security exception querying Meta content provider: ${e.message}")
                    null
                } catch (e: Exception) {
                    Log.w(TAG, "Error querying Meta content provider: ${e.message}")
                    null
                } finally {
                    // This runs on every exit, including the early returns, so a cursor that was
                    // opened is always closed.
                    cursor?.close()
                }
            }
        }
}

/**
 * Mask the app ID for logging.
 * Shows the first 3 and last 3 characters only, or "***" for IDs of 6 characters or fewer.
 */
private fun maskAppId(appId: String): String {
    // For example, "1234567890" becomes "123...890", and a 6-character ID becomes "***", so short
    // IDs are never shown in part.
    return if (appId.length > 6) {
        "${appId.take(3)}...${appId.takeLast(3)}"
    } else {
        "***"
    }
}
