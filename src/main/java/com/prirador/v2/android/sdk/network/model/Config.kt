/*
 * Holds one optional flag, which is null unless a value is passed.
 */
package com.prirador.v2.android.sdk.network.model

data class Config(
    val isIdentityDiscoveryUiDisabled: Boolean? = null,
)
