package onetap.model

/**
 * Kind of a device-bound identity, from its "type" text.
 */
enum class ContactType {
    MOBILE,
    EMAIL,
    OTHER;

    companion object {
        fun fromType(type: String): ContactType =
            entries.firstOrNull { it.name.equals(type, ignoreCase = true) } ?: OTHER
    }
}
