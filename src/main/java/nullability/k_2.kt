package nullability

/** Nullability qualifier of a Java type. */
enum class k_2 {
    NULLABLE,
    NOT_NULL,
    FORCE_FLEXIBILITY,
}
