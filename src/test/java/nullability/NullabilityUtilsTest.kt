package nullability

import Rd.H0_2
import Vd.i_2 as TypeMarker
import jd.I_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NullabilityUtilsTest {
    private fun q(n: k_2?, m: i_2? = null, notNull: Boolean = false, warning: Boolean = false) = h_2(n, m, notNull, warning)

    private fun h_2.merge(vararg supers: h_2, bound: Boolean = false, useDefault: Boolean = false, noDefault: Boolean = false) =
        enhanceNullability(supers.toList(), bound, useDefault, noDefault)

    @Test
    fun nullabilityMerge() {
        // Agreeing supertypes are taken; a conflict gives none; FORCE_FLEXIBILITY wins.
        assertEquals(k_2.NOT_NULL, q(null).merge(q(k_2.NOT_NULL), q(k_2.NOT_NULL)).f())
        assertNull(q(k_2.NULLABLE).merge(q(k_2.NOT_NULL)).f())
        assertEquals(k_2.FORCE_FLEXIBILITY, q(k_2.FORCE_FLEXIBILITY).merge(q(k_2.NOT_NULL)).f())
        // In a bound NOT_NULL beats NULLABLE among supertypes, and ours overrides.
        assertEquals(k_2.NOT_NULL, q(null).merge(q(k_2.NULLABLE), q(k_2.NOT_NULL), bound = true).f())
        assertEquals(k_2.NULLABLE, q(k_2.NULLABLE).merge(q(k_2.NULLABLE), bound = true).f())
        // Dropped when defaults are disabled, or NULLABLE with the default qualifier.
        assertNull(q(k_2.NOT_NULL).merge(noDefault = true).f())
        assertNull(q(k_2.NULLABLE).merge(useDefault = true).f())
        assertEquals(k_2.NOT_NULL, q(k_2.NOT_NULL).merge(useDefault = true).f())
    }

    @Test
    fun forWarningSupertypesAndDefinitelyNotNull() {
        val fromWarning = q(null).merge(q(k_2.NOT_NULL, notNull = true, warning = true))
        assertEquals(k_2.NOT_NULL, fromWarning.f())
        assertTrue(fromWarning.g())
        assertTrue(fromWarning.d())
        val own = q(k_2.NOT_NULL, notNull = true).merge()
        assertFalse(own.g())
        assertTrue(own.d())
        assertFalse(q(k_2.NULLABLE, notNull = true).merge().d())
    }

    @Test
    fun mutabilityMerge() {
        assertEquals(i_2.MUTABLE, q(null).merge(q(null, i_2.MUTABLE), q(null, i_2.READ_ONLY), bound = true).e())
        assertNull(q(null, i_2.READ_ONLY).merge(q(null, i_2.MUTABLE), bound = true).e())
        assertNull(q(null).merge(q(null, i_2.MUTABLE), q(null, i_2.READ_ONLY)).e())
        assertEquals(i_2.READ_ONLY, q(null, i_2.READ_ONLY).merge(q(null, i_2.READ_ONLY)).e())
    }

    @Test
    fun hasEnhancedNullabilityReadsTheAnnotation() {
        class Type(val annotations: Set<String>) : TypeMarker
        val context = object : H0_2 {
            override fun TypeMarker.w(annotation: String) = annotation in (this as Type).annotations
        }
        assertTrue(context.hasEnhancedNullability(Type(setOf(I_2.v))))
        assertFalse(context.hasEnhancedNullability(Type(setOf("other.Annotation"))))
    }
}
