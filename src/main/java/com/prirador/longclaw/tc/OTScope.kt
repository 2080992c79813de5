/*
 * Pairs each scope constant with its lowercase OAuth scope string, held in scope.
 */
package com.prirador.longclaw.tc

enum class OTScope(val scope: String) {
    PROFILE("profile"),
    PHONE("phone"),
    OPEN_ID("openid"),
    OFFLINE_ACCESS("offline_access"),
    EMAIL("email"),
    ADDRESS("address");
}
