package io.fenbelor.sdk.models

/**
 * Represents the user's consent state for advertising identifier usage.
 *
 *  - [GRANTED] the user has granted consent.
 *  - [DENIED]  the user has denied consent.
 *  - [UNKNOWN] no consent signal has been explicitly provided.
 */
public enum class ConsentStatus {
    GRANTED,
    DENIED,
    UNKNOWN;

    /** Storage value — uses the enum name directly. */
    internal fun storageValue(): String = name

    /**
     * Wire value for the consent fields.
     * Returns null only for [UNKNOWN] (omitted from the payload).
     */
    internal fun wireValue(): String? = when (this) {
        GRANTED -> "1"
        DENIED  -> "0"
        UNKNOWN -> null
    }

    companion object {
        /**
         * A null or unrecognised string yields UNKNOWN. Matching is exact and case-sensitive on
         * the name, so renaming a constant turns stored values into UNKNOWN.
         */
        internal fun fromStorage(value: String?): ConsentStatus =
            entries.find { it.name == value } ?: UNKNOWN
    }
}
