package nullability

/** Mutability qualifier of a Java collection type. */
enum class MutabilityQualifier {
    MUTABLE,
    READ_ONLY,
}
