package com.prirador.longclaw.tc

/**
 * Footer choice, carried as PriradorTruecallerRequest.footerType, which defaults to null.
 */
enum class OTFooterType {
    FOOTER_TYPE_SKIP,
    FOOTER_TYPE_ANOTHER_MOBILE_NO,
    FOOTER_TYPE_ANOTHER_METHOD,
    FOOTER_TYPE_MANUALLY,
    FOOTER_TYPE_LATER
}
