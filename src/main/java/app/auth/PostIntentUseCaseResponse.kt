package app.auth

import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.SdkAuthParams
import com.prirador.v2.android.sdk.model.SessionInfo
import network.IpPolicy

/**
 * priradorResponse and isPollingRequired have no defaults and must always be passed. uid, intent,
 * sdkAuthParams and passkeyRequestStr are filled only on some paths.
 */
internal data class PostIntentUseCaseResponse(
        val intent: String? = null,
        val priradorResponse: AuthResult?,
        val tokenAsIdUIdAndTimerSettings: SessionInfo? = null,
        val passkeyRequestStr: String? = null,
        val uid: String? = null,
        val sdkAuthParams: SdkAuthParams? = null,
        val isPollingRequired: Boolean,
        val isSNA: Boolean = false,
        val policy: IpPolicy? = null
)
