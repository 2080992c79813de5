package nullability

import Rd.H0_2
import jd.I_2
import nullability.h_2
import nullability.i_2
import nullability.k_2

internal fun h_2.enhanceNullability(
    superQualifiers: Collection<h_2>,
    isPartOfBound: Boolean,
    useDefaultQualifier: Boolean,
    disableDefaultMutability: Boolean,
): h_2 {
    // Super qualifiers whose g() is set contribute nothing, and agreeing supertypes collapse to
    // one entry in the set.
    val nullabilityAmongSuperQualifiers = superQualifiers.mapNotNull { extractNullability(it) }.toSet()

    val ourNullability = extractNullability(this)

    // This first pass skips any qualifier whose g() is set. The fallback below reads f() directly
    // instead.
    val nullabilityWithoutDefault = selectForFlexibility(nullabilityAmongSuperQualifiers, ourNullability, isPartOfBound)

    // The result becomes null when disableDefaultMutability is set, or when useDefaultQualifier is
    // set and the result is NULLABLE.
    val nullabilityQualifier =
        (
            nullabilityWithoutDefault ?: selectForFlexibility(
                superQualifiers.mapNotNull { it.f() }.toSet(),
                ourNullability = this.f(),
                isPartOfBound,
            )
        )?.takeIf { !disableDefaultMutability && !(useDefaultQualifier && it == k_2.NULLABLE) }

    // True only when the first pass found nothing and the f()-based fallback supplied the
    // qualifier.
    val enhancedFromSupertypes = nullabilityQualifier != null && nullabilityWithoutDefault == null

    val mutabilityAmongSuperQualifiers = superQualifiers.mapNotNull { it.e() }.toSet()

    val mutabilityQualifier =
        selectQualifier(
            mutabilityAmongSuperQualifiers,
            i_2.MUTABLE,
            i_2.READ_ONLY,
            this.e(),
            isPartOfBound,
        )

    val isNotNullFromBound = nullabilityQualifier == k_2.NOT_NULL && enhancedFromSupertypes

    val isDefinitelyNotNull =
        when {
            // Only NOT_NULL qualifies. This or some super qualifier must also have d() set and g()
            // equal to isNotNullFromBound.
            nullabilityQualifier != k_2.NOT_NULL -> false
            matchesNullability(this, isNotNullFromBound) -> true
            superQualifiers.any { matchesNullability(it, isNotNullFromBound) } -> true
            else -> false
        }

    return h_2(
        nullabilityQualifier,
        mutabilityQualifier,
        isDefinitelyNotNull,
        enhancedFromSupertypes,
    )
}

/**
 * A qualifier with g() set is treated as carrying no nullability.
 */
private fun extractNullability(qualifier: h_2) =
    qualifier.run { if (g()) null else f() }

/**
 * Checks whether [type] carries the enhanced-nullability annotation.
 */
fun H0_2.hasEnhancedNullability(type: Vd.i_2): Boolean = type.w(I_2.v)

private fun matchesNullability(
    qualifier: h_2,
    nullabilityFromSupertypes: Boolean,
) = qualifier.g() == nullabilityFromSupertypes && qualifier.d()

/**
 * Outside a bound, a value is kept only when the collected set plus our qualifier holds exactly
 * one value. For example, {NOT_NULL} with our NULLABLE gives null, and {NOT_NULL} with our
 * NOT_NULL gives NOT_NULL.
 */
private fun <T : Any> selectQualifier(
    alreadyCollected: Set<T>,
    mutable: T,
    readOnly: T,
    ourQualifier: T?,
    isPartOfBound: Boolean,
): T? {
    // In a bound, mutable beats readOnly among the collected values and our qualifier overrides
    // both. The exception is our readOnly against a collected mutable, which gives null.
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
        when {
            ourQualifier != null -> alreadyCollected + ourQualifier
            else -> alreadyCollected
        }.singleOrNull()
    }
}

private fun selectForFlexibility(
    alreadyCollected: Set<k_2>,
    ourNullability: k_2?,
    isPartOfBound: Boolean,
): k_2? {
    // FORCE_FLEXIBILITY wins before any merging with supertypes.
    if (ourNullability == k_2.FORCE_FLEXIBILITY) return ourNullability
    return selectQualifier(
        alreadyCollected,
        mutable = k_2.NOT_NULL,
        readOnly = k_2.NULLABLE,
        ourQualifier = ourNullability,
        isPartOfBound,
    )
}
