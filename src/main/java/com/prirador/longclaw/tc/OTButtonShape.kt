package com.prirador.longclaw.tc

/**
 * Button corner style, carried as PriradorTruecallerRequest.shape, which may be null.
 */
enum class OTButtonShape {
    BUTTON_SHAPE_ROUNDED,
    BUTTON_SHAPE_RECTANGLE
}
