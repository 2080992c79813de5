package com.prirador.v2.android.sdk.network.model

import P8.c_2

/**
 * code is nullable, so code reading it must handle null.
 */
data class Continent(
    @c_2("code")
    val code: String?
)
