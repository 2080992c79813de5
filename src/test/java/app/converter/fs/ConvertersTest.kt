/*
 * Checks that FileConverter and PathConverter turn a path string into a File or Path, whether it
 * is passed as a plain value or wrapped in a Dynamic.
 */
package app.converter.fs

import com.facebook.react.bridge.DynamicFromObject
import expo.modules.kotlin.AppContext
import hb.f_2
import java.io.File
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConvertersTest {
    private val context = AppContext()

    @Test
    fun stringsConvertToFilesAndPaths() {
        assertEquals(File("/tmp/a.txt"), FileConverter().convertFromAny("/tmp/a.txt", context, true))
        assertEquals(File("/tmp/a.txt"), FileConverter().convertFromDynamic(DynamicFromObject("/tmp/a.txt"), context, true))
        assertEquals(Paths.get("/tmp/a.txt"), PathConverter().convertFromAny("/tmp/a.txt", context, true))
        assertEquals(Paths.get("/tmp/a.txt"), PathConverter().convertFromDynamic(DynamicFromObject("/tmp/a.txt"), context, true))
    }

    @Test
    fun fileConverterRejectsANonString() {
        // A Dynamic holding a number makes FileConverter throw f_2, with a message naming the type
        // it got.
        val error = assertThrows(f_2::class.java) { FileConverter().convertFromDynamic(DynamicFromObject(42.0), context, true) }
        assertEquals("Cannot convert Number to File", error.message)
    }
}
