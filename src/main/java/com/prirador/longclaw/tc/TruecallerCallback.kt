package com.prirador.longclaw.tc

/**
 * Called back by the Truecaller sign-in when it asks for the user's consent.
 */
typealias TruecallerCallback = () -> Unit
