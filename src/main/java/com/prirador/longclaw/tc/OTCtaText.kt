package com.prirador.longclaw.tc

/**
 * Label choice for the main button, carried as PriradorTruecallerRequest.ctaText, which may be
 * null.
 */
enum class OTCtaText {
    CTA_TEXT_PROCEED,
    CTA_TEXT_CONTINUE,
    CTA_TEXT_ACCEPT,
    CTA_TEXT_CONFIRM
}
