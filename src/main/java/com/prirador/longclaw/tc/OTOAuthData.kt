package com.prirador.longclaw.tc

/**
 * Success result.
 */
data class OTOAuthData(
    val authorizationCode: String,
    val scopesGranted: List<String>,
    val state: String
)
