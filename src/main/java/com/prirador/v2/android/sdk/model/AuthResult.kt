/*
 * Carries one result of the login flow as a source step, a JSON body and a status code, and its
 * factories build the standard shapes. Started attempts, events and generic success or failure use
 * INITIATE, and verification errors use VERIFY.
 */
package com.prirador.v2.android.sdk.model

import org.json.JSONObject

/**
 * What the SDK hands back to the caller: the step it comes from, its JSON body and an HTTP-style
 * status code.
 */
data class AuthResult(
    val source: AuthSource,
    val response: JSONObject?,
    val statusCode: Int
) {
    /**
     * json, body, code and responseType are aliases of response, statusCode and source. Each
     * returns the same object, not a copy, and none of them takes part in the data-class equality.
     */
    val json: JSONObject? get() = response
    val body: JSONObject? get() = response
    val code: Int get() = statusCode
    val responseType: AuthSource get() = source

    /**
     * create and updateAttemptThroughChannel write "NA" when the mode is null. fromError puts
     * authType into the caller's own JSONObject, because org.json put changes and returns the same
     * object.
     */
    companion object {
        /** A started attempt: the channel to finish on and its token. */
        fun create(authToken: String, channel: String, channelRaw: String, cMode: String?, otpLength: Int) =
            AuthResult(
                AuthSource.INITIATE,
                JSONObject()
                    .put("channelAuthToken", authToken)
                    .put("channel", channel)
                    .put("authType", channelRaw)
                    .put("communicationMode", cMode ?: "NA")
                    .put("otpLength", otpLength),
                200
            )

        /** The attempt moved on to another channel after silent auth failed. */
        fun updateAttemptThroughChannel(
            channelAuthToken: String,
            channel: String,
            fallback: String,
            commMedium: String?,
            otpLength: Int
        ) = AuthResult(
            AuthSource.INITIATE,
            JSONObject()
                .put("channelAuthToken", channelAuthToken)
                .put("channel", channel)
                .put("fallback", fallback)
                .put("communicationMode", commMedium ?: "NA")
                .put("otpLength", otpLength),
            200
        )

        /** A failed verification, tagged with the auth type it belongs to. */
        fun fromError(statusCode: Int, response: JSONObject, authType: String) =
            AuthResult(AuthSource.VERIFY, response.put("authType", authType), statusCode)

        /**
         * Same as fromError. errorWithCode instead builds a fresh {errorCode, errorMessage} body
         * that has no authType.
         */
        fun errorResult(code: Int, json: JSONObject, authType: String) = fromError(code, json, authType)

        fun errorWithCode(code: Int, errCode: String, msg: String) =
            AuthResult(AuthSource.VERIFY, error(errCode, msg), code)

        /**
         * Gives VERIFY with status 400 and the body {errorCode "400", errorMessage, authType
         * "SILENT_AUTH"}.
         */
        fun silentAuthFailed() = errorResult(400, error("400", "Silent Authentication failed."), "SILENT_AUTH")

        /**
         * An unknown provider still gives source INITIATE, but with status 500 and the name placed
         * in the message.
         */
        fun fromName(name: String) = AuthResult(AuthSource.INITIATE, error("500", "Unsupported provider: $name"), 500)

        fun success() = AuthResult(AuthSource.INITIATE, JSONObject().put("status", "SUCCESS"), 200)

        fun failure() = AuthResult(AuthSource.INITIATE, error("500", "Request could not be processed."), 500)

        fun retry() = event("retry")

        fun dialogShown() = event("dialogShown")

        fun contactSelected() = event("contactSelected")

        fun userCancelled() = event("userCancelled")

        /**
         * Every event result has INITIATE and 200, so the only thing that tells two events apart
         * is the value of "event".
         */
        private fun event(name: String) = AuthResult(AuthSource.INITIATE, JSONObject().put("event", name), 200)

        /**
         * errorCode is held as a string, while the numeric status sits separately in statusCode.
         */
        private fun error(code: String, message: String) =
            JSONObject().put("errorCode", code).put("errorMessage", message)
    }
}
