package com.prirador.longclaw.tc

import java.util.Locale

/**
 * Every field defaults to null, so PriradorTruecallerRequest() with no arguments is valid.
 */
data class PriradorTruecallerRequest  constructor(
    val footerType:OTFooterType?=null,
    val shape: OTButtonShape? = null,
    val verifyOption: OTVerifyOption? = null,
    val heading: OTHeadingConsent? = null,
    val loginPrefixText: OTLoginPrefixText? = null,
    val ctaText: OTCtaText? = null,
    val locale: Locale? = null,
    val buttonColor: Int? = null,
    val buttonTextColor: Int? = null
 )
