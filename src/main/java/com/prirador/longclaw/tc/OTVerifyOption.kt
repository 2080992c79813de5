package com.prirador.longclaw.tc

/**
 * Carried as PriradorTruecallerRequest.verifyOption, which may be null.
 */
enum class OTVerifyOption {
    OPTION_VERIFY_ONLY_TC_USERS,
    OPTION_VERIFY_ALL_USERS
}
