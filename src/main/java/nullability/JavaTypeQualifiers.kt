package nullability

/**
 * The qualifiers of one Java type: nullability, mutability, whether it is definitely not null, and whether
 * its nullability comes from a for-warning annotation.
 */
class JavaTypeQualifiers(
    val nullability: NullabilityQualifier?,
    val mutability: MutabilityQualifier?,
    val definitelyNotNull: Boolean,
    val isNullabilityQualifierForWarning: Boolean,
)
