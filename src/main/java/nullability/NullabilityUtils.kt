/*
 * Combines a Java type's own nullability and mutability qualifiers with those collected from its
 * supertypes or bound into a single JavaTypeQualifiers. Nullability is chosen in two passes: first
 * ignoring qualifiers for warning, then, if nothing was found, using every qualifier's raw
 * nullability. A result from the second pass is flagged as enhanced from supertypes. Both passes
 * and mutability go through selectQualifier, which picks the stronger value inside a bound and
 * otherwise requires all candidates to agree.
 */
package nullability

import org.jetbrains.kotlin.load.java.JvmAnnotationNames
import org.jetbrains.kotlin.types.TypeSystemCommonBackendContext
import org.jetbrains.kotlin.types.model.KotlinTypeMarker

internal fun JavaTypeQualifiers.enhanceNullability(
    superQualifiers: Collection<JavaTypeQualifiers>,
    isPartOfBound: Boolean,
    useDefaultQualifier: Boolean,
    disableDefaultMutability: Boolean,
): JavaTypeQualifiers {
    // Super qualifiers for warning contribute nothing, and agreeing supertypes collapse to
    // one entry in the set.
    val nullabilityAmongSuperQualifiers = superQualifiers.mapNotNull { extractNullability(it) }.toSet()

    // Null when this qualifier is for warning, even if it has a nullability.
    val ourNullability = extractNullability(this)

    // This first pass skips any qualifier for warning. The fallback below reads nullability directly
    // instead.
    val nullabilityWithoutDefault = selectForFlexibility(nullabilityAmongSuperQualifiers, ourNullability, isPartOfBound)

    // takeIf discards any result when disableDefaultMutability is set, and discards NULLABLE when
    // useDefaultQualifier is set. NOT_NULL survives the latter.
    val nullabilityQualifier =
        (
            nullabilityWithoutDefault ?: selectForFlexibility(
                superQualifiers.mapNotNull { it.nullability }.toSet(),
                ourNullability = this.nullability,
                isPartOfBound,
            )
        )?.takeIf { !disableDefaultMutability && !(useDefaultQualifier && it == NullabilityQualifier.NULLABLE) }

    // True only when the first pass found nothing and the nullability-based fallback supplied the
    // qualifier.
    val enhancedFromSupertypes = nullabilityQualifier != null && nullabilityWithoutDefault == null

    // Mutability qualifiers are not filtered by the warning flag.
    val mutabilityAmongSuperQualifiers = superQualifiers.mapNotNull { it.mutability }.toSet()

    val mutabilityQualifier =
        selectQualifier(
            mutabilityAmongSuperQualifiers,
            MutabilityQualifier.MUTABLE,
            MutabilityQualifier.READ_ONLY,
            this.mutability,
            isPartOfBound,
        )

    // True only for NOT_NULL supplied by the second pass, and it is the flag value each candidate
    // must match below.
    val isNotNullFromBound = nullabilityQualifier == NullabilityQualifier.NOT_NULL && enhancedFromSupertypes

    val isDefinitelyNotNull =
        when {
            // Only NOT_NULL qualifies. This or some super qualifier must also be definitelyNotNull,
            // with isNullabilityQualifierForWarning equal to isNotNullFromBound.
            nullabilityQualifier != NullabilityQualifier.NOT_NULL -> false
            matchesNullability(this, isNotNullFromBound) -> true
            superQualifiers.any { matchesNullability(it, isNotNullFromBound) } -> true
            else -> false
        }

    return JavaTypeQualifiers(
        nullabilityQualifier,
        mutabilityQualifier,
        isDefinitelyNotNull,
        enhancedFromSupertypes,
    )
}

/**
 * A qualifier for warning is treated as carrying no nullability.
 */
private fun extractNullability(qualifier: JavaTypeQualifiers) =
    qualifier.run { if (isNullabilityQualifierForWarning) null else nullability }

/**
 * Checks whether [type] carries the enhanced-nullability annotation.
 */
fun TypeSystemCommonBackendContext.hasEnhancedNullability(type: KotlinTypeMarker): Boolean =
    type.hasAnnotation(JvmAnnotationNames.ENHANCED_NULLABILITY_ANNOTATION)

private fun matchesNullability(
    qualifier: JavaTypeQualifiers,
    nullabilityFromSupertypes: Boolean,
) = qualifier.isNullabilityQualifierForWarning == nullabilityFromSupertypes && qualifier.definitelyNotNull

private fun <T : Any> selectQualifier(
    alreadyCollected: Set<T>,
    mutable: T,
    readOnly: T,
    ourQualifier: T?,
    isPartOfBound: Boolean,
): T? {
    // In a bound, MUTABLE (NOT_NULL for nullability) outranks READ_ONLY (NULLABLE) among the
    // collected values. The type's own qualifier wins unless collected is mutable and own is
    // read-only, which gives null. For example, collected {NULLABLE} with own null gives NULLABLE,
    // and collected {NOT_NULL} with own NULLABLE gives null.
    return if (isPartOfBound) {
        val qualifier =
            when {
                alreadyCollected.contains(mutable) -> mutable
                alreadyCollected.contains(readOnly) -> readOnly
                else -> null
            }
        when {
            qualifier != mutable || ourQualifier != readOnly -> ourQualifier ?: qualifier
            else -> null
        }
    } else {
        // Outside a bound, the union must hold exactly one value. {NOT_NULL} plus NOT_NULL gives
        // NOT_NULL, {NOT_NULL} plus NULLABLE gives null, and an empty set with no own qualifier
        // gives null.
        when {
            ourQualifier != null -> alreadyCollected + ourQualifier
            else -> alreadyCollected
        }.singleOrNull()
    }
}

private fun selectForFlexibility(
    alreadyCollected: Set<NullabilityQualifier>,
    ourNullability: NullabilityQualifier?,
    isPartOfBound: Boolean,
): NullabilityQualifier? {
    // FORCE_FLEXIBILITY on the type itself is returned as is, without looking at the supertypes.
    if (ourNullability == NullabilityQualifier.FORCE_FLEXIBILITY) return ourNullability
    return selectQualifier(
        alreadyCollected,
        mutable = NullabilityQualifier.NOT_NULL,
        readOnly = NullabilityQualifier.NULLABLE,
        ourQualifier = ourNullability,
        isPartOfBound,
    )
}
