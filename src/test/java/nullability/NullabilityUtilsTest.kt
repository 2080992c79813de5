/*
 * Checks how the Kotlin compiler merges the type qualifiers of a Java type with those of the types
 * it overrides. enhanceNullability takes a JavaTypeQualifiers and its supertypes' qualifiers and
 * returns the merged result for the own type. q builds qualifiers with defaults, and the merge
 * extension maps named flags onto enhanceNullability's positional booleans, so each assertion
 * reads as the own qualifiers merged with the supertypes. The last test checks
 * hasEnhancedNullability against a proxy type-system context.
 */
package nullability

import java.lang.reflect.Proxy
import org.jetbrains.kotlin.load.java.JvmAnnotationNames
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.types.TypeSystemCommonBackendContext
import org.jetbrains.kotlin.types.model.KotlinTypeMarker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NullabilityUtilsTest {
    /**
     * Only nullability must be given; mutability defaults to none and both flags to false.
     */
    private fun q(n: NullabilityQualifier?, m: MutabilityQualifier? = null, notNull: Boolean = false, warning: Boolean = false) = JavaTypeQualifiers(n, m, notNull, warning)

    /**
     * The supertypes become a list, and the three booleans are passed in order as bound,
     * useDefault and noDefault.
     */
    private fun JavaTypeQualifiers.merge(vararg supers: JavaTypeQualifiers, bound: Boolean = false, useDefault: Boolean = false, noDefault: Boolean = false) =
        enhanceNullability(supers.toList(), bound, useDefault, noDefault)

    @Test
    fun nullabilityMerge() {
        // Agreeing supertypes are taken; a conflict gives none; FORCE_FLEXIBILITY wins.
        assertEquals(NullabilityQualifier.NOT_NULL, q(null).merge(q(NullabilityQualifier.NOT_NULL), q(NullabilityQualifier.NOT_NULL)).nullability)
        assertNull(q(NullabilityQualifier.NULLABLE).merge(q(NullabilityQualifier.NOT_NULL)).nullability)
        assertEquals(NullabilityQualifier.FORCE_FLEXIBILITY, q(NullabilityQualifier.FORCE_FLEXIBILITY).merge(q(NullabilityQualifier.NOT_NULL)).nullability)
        // In a bound NOT_NULL beats NULLABLE among supertypes, and ours overrides.
        assertEquals(NullabilityQualifier.NOT_NULL, q(null).merge(q(NullabilityQualifier.NULLABLE), q(NullabilityQualifier.NOT_NULL), bound = true).nullability)
        assertEquals(NullabilityQualifier.NULLABLE, q(NullabilityQualifier.NULLABLE).merge(q(NullabilityQualifier.NULLABLE), bound = true).nullability)
        // Dropped when defaults are disabled, or NULLABLE with the default qualifier.
        assertNull(q(NullabilityQualifier.NOT_NULL).merge(noDefault = true).nullability)
        assertNull(q(NullabilityQualifier.NULLABLE).merge(useDefault = true).nullability)
        assertEquals(NullabilityQualifier.NOT_NULL, q(NullabilityQualifier.NOT_NULL).merge(useDefault = true).nullability)
    }

    @Test
    fun forWarningSupertypesAndDefinitelyNotNull() {
        // A supertype's warning-level NOT_NULL is inherited together with its warning flag and its
        // definitely-not-null marker.
        val fromWarning = q(null).merge(q(NullabilityQualifier.NOT_NULL, notNull = true, warning = true))
        assertEquals(NullabilityQualifier.NOT_NULL, fromWarning.nullability)
        assertTrue(fromWarning.isNullabilityQualifierForWarning)
        assertTrue(fromWarning.definitelyNotNull)
        // With no supertypes, the own qualifier stays and is not a warning-level one.
        val own = q(NullabilityQualifier.NOT_NULL, notNull = true).merge()
        assertFalse(own.isNullabilityQualifierForWarning)
        assertTrue(own.definitelyNotNull)
        // definitelyNotNull is cleared when the nullability it comes with is NULLABLE.
        assertFalse(q(NullabilityQualifier.NULLABLE, notNull = true).merge().definitelyNotNull)
    }

    @Test
    fun mutabilityMerge() {
        // In a bound, supertypes that split between MUTABLE and READ_ONLY give MUTABLE.
        assertEquals(MutabilityQualifier.MUTABLE, q(null).merge(q(null, MutabilityQualifier.MUTABLE), q(null, MutabilityQualifier.READ_ONLY), bound = true).mutability)
        // In a bound, an own READ_ONLY against a MUTABLE supertype gives no mutability.
        assertNull(q(null, MutabilityQualifier.READ_ONLY).merge(q(null, MutabilityQualifier.MUTABLE), bound = true).mutability)
        // Outside a bound the same split gives none, while agreeing READ_ONLY qualifiers keep
        // READ_ONLY.
        assertNull(q(null).merge(q(null, MutabilityQualifier.MUTABLE), q(null, MutabilityQualifier.READ_ONLY)).mutability)
        assertEquals(MutabilityQualifier.READ_ONLY, q(null, MutabilityQualifier.READ_ONLY).merge(q(null, MutabilityQualifier.READ_ONLY)).mutability)
    }

    @Test
    fun hasEnhancedNullabilityReadsTheAnnotation() {
        // A local type that carries its annotation names lets the proxy answer hasAnnotation
        // without a real compiler type.
        class Type(val annotations: Set<FqName>) : KotlinTypeMarker
        // The dynamic proxy answers only hasAnnotation, looking the name up in the Type's set; any
        // other method fails the check.
        val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TypeSystemCommonBackendContext::class.java)) { _, method, args ->
            check(method.name == "hasAnnotation")
            args[1] in (args[0] as Type).annotations
        } as TypeSystemCommonBackendContext
        // Only the enhanced-nullability annotation name counts, and an unrelated annotation gives
        // false.
        assertTrue(context.hasEnhancedNullability(Type(setOf(JvmAnnotationNames.ENHANCED_NULLABILITY_ANNOTATION))))
        assertFalse(context.hasEnhancedNullability(Type(setOf(FqName("other.Annotation")))))
    }
}
