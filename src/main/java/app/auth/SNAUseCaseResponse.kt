/*
 * Holds the session info and an array of AuthResult, with equals, hashCode and toString written by
 * hand. Arrays compare by identity, so each method uses the array contents instead.
 */
package app.auth

import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.SessionInfo

internal class SNAUseCaseResponse(
        private val tokenAsIdUIdAndTimerSettings: SessionInfo?,
        private val priradorResponse: Array<AuthResult>
) {

    fun getPriradorResponse(): Array<AuthResult> {
        return priradorResponse
    }

    fun getTokenAsIdUIdAndTimerSettings(): SessionInfo? {
        return tokenAsIdUIdAndTimerSettings
    }

    /**
     * Two instances are equal when the session info is equal and both arrays hold equal elements
     * in the same order; the javaClass check rejects subclasses.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SNAUseCaseResponse

        if (tokenAsIdUIdAndTimerSettings != other.tokenAsIdUIdAndTimerSettings) return false
        if (!priradorResponse.contentEquals(other.priradorResponse)) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from 0 when the session info is null, then mixes in the array's content hash,
        // which keeps it consistent with equals.
        var result = tokenAsIdUIdAndTimerSettings?.hashCode() ?: 0
        result = 31 * result + priradorResponse.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "SNAUseCaseResponse(tokenAsIdUIdAndTimerSettings=$tokenAsIdUIdAndTimerSettings, priradorResponse=${priradorResponse.contentToString()})"
    }
}
