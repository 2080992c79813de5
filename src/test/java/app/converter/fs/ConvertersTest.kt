package app.converter.fs

import Za.c_2
import com.facebook.react.bridge.DynamicFromObject
import hb.f_2
import java.io.File
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConvertersTest {
    private val context = c_2()

    @Test
    fun stringsConvertToFilesAndPaths() {
        assertEquals(File("/tmp/a.txt"), FileConverter().e("/tmp/a.txt", context, true))
        assertEquals(File("/tmp/a.txt"), FileConverter().f(DynamicFromObject("/tmp/a.txt"), context, true))
        assertEquals(Paths.get("/tmp/a.txt"), PathConverter().e("/tmp/a.txt", context, true))
        assertEquals(Paths.get("/tmp/a.txt"), PathConverter().f(DynamicFromObject("/tmp/a.txt"), context, true))
    }

    @Test
    fun fileConverterRejectsANonString() {
        val error = assertThrows(f_2::class.java) { FileConverter().f(DynamicFromObject(42.0), context, true) }
        assertEquals("Cannot convert Number to File", error.message)
    }
}
