/*
 * Holds three consent signals that default to UNKNOWN, and turns them into a payload map that
 * contains only the signals that are known.
 */
package io.fenbelor.sdk.models

public data class FenbelorConsent(
    val isEEA: ConsentStatus = ConsentStatus.UNKNOWN,
    val hasConsentForDataUsage: ConsentStatus = ConsentStatus.UNKNOWN,
    val hasConsentForAdsPersonalization: ConsentStatus = ConsentStatus.UNKNOWN,
) {
    /** True when all three fields are [ConsentStatus.UNKNOWN]. */
    internal val isEmpty: Boolean get() =
        isEEA == ConsentStatus.UNKNOWN &&
        hasConsentForDataUsage == ConsentStatus.UNKNOWN &&
        hasConsentForAdsPersonalization == ConsentStatus.UNKNOWN

    /**
     * A field is skipped when its wireValue is null (UNKNOWN), so an all-UNKNOWN consent gives an
     * empty map; for example, isEEA GRANTED with the other two UNKNOWN gives {is_eea=1}.
     */
    internal fun toMap(): Map<String, String> = mutableMapOf<String, String>().apply {
        isEEA.wireValue()?.let { put("is_eea", it) }
        hasConsentForDataUsage.wireValue()?.let { put("ad_user_data", it) }
        hasConsentForAdsPersonalization.wireValue()?.let { put("ad_personalization", it) }
    }
}
