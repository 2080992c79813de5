/*
 * Exposes the context's internal files and cache directories as a FileDirProvider plugin
 * component. Both directories are read from the context each time they are accessed.
 */
package app.files

import app.filesystem.FileDirProvider
import android.content.Context
import app.plugin.PluginComponent
import java.io.File

open class AppDirectoryProvider(
    private val context: Context
) : FileDirProvider, PluginComponent {
    override val supportedTypes: List<Class<*>>
        get() = listOf(FileDirProvider::class.java)

    override val filesDirectory: File
        get() = context.filesDir

    override val cacheDirectory: File
        get() = context.cacheDir

}
