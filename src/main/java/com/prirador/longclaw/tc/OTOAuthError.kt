package com.prirador.longclaw.tc

/**
 * Error result.
 */
data class OTOAuthError(
    val errorCode: Int,
    val errorMessage: String
)
