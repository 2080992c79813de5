package nullability

/** Mutability qualifier of a Java collection type. */
enum class i_2 {
    MUTABLE,
    READ_ONLY,
}
