package com.prirador.v2.android.sdk.model

/**
 * Error codes after which the attempt has no channel left to continue on.
 */
object AuthErrorCodes {
    fun codes(): List<String> = listOf("7161")
}
