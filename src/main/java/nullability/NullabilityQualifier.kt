package nullability

/** Nullability qualifier of a Java type. */
enum class NullabilityQualifier {
    NULLABLE,
    NOT_NULL,
    FORCE_FLEXIBILITY,
}
