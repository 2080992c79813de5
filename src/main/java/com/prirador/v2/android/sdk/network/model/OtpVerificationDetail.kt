package com.prirador.v2.android.sdk.network.model

/**
 * The OTP verification part of a transaction status; nothing of it is read.
 */
class OtpVerificationDetail
