package request

import android.net.Uri
import app.device.ApiResponse
import network.IpPolicy

/**
 * Fetches a URI under an IP policy (the silent network auth request).
 */
internal interface RequestProvider {
    suspend fun fetch(uri: Uri, policy: IpPolicy): ApiResponse<String>
}
