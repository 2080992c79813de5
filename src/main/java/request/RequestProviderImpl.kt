package request

import android.content.Context
import android.net.Uri
import app.device.ApiResponse
import app.secure.HostResolver
import network.IpPolicy
import org.json.JSONObject

/**
 * Fetches through the client HostResolver picks for the policy. A non-2xx answer becomes an
 * error carrying its cause and brief, which the silent-auth check sends on as lapseMeta.
 */
internal class RequestProviderImpl(
    private val context: Context,
    private val hostResolver: HostResolver
) : RequestProvider {

    override suspend fun fetch(uri: Uri, policy: IpPolicy): ApiResponse<String> {
        val response = hostResolver.resolveAddress(uri.toString(), policy)
        if (response.isSuccessful) return ApiResponse.SuccessResponse(response.body())
        return ApiResponse.ErrorResponse(
            JSONObject().apply {
                put("cause", "http_${response.code()}")
                put("brief", response.errorBody()?.string() ?: response.message())
            }
        )
    }
}
