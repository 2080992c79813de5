/*
 * Decides which READ/WRITE access a path has. A path inside the app's own files or cache directory
 * gets both. Any other path is judged by the process's file permissions, and subclasses can change
 * that check. If the path cannot be canonicalized, the result is an empty set.
 */
package app.files

import app.filesystem.FileAccess
import app.filesystem.FileAccessChecker
import android.content.Context
import app.plugin.PluginComponent
import java.io.File
import java.io.IOException
import java.util.EnumSet

open class FileAccessResolver : FileAccessChecker, PluginComponent {

    override val supportedTypes: List<Class<*>>
        get() = listOf(FileAccessChecker::class.java)

    override fun getFileAccess(context: Context, path: String) =
        findAllowedAccess(path, context) ?: getAccessByFileMode(path)

    private fun findAllowedAccess(path: String, context: Context): EnumSet<FileAccess>? {
        return try {
            val canonicalPath = File(path).canonicalPath
            val allowedPath = getAppDirectories(context).firstOrNull {
                // Both paths are canonical, so relative segments and symlinks are resolved before
                // comparing. The trailing slash stops a sibling such as /x/files2 from matching
                // /x/files.
                canonicalPath.startsWith("$it/") || it == canonicalPath
            }
            if (allowedPath != null) EnumSet.of(FileAccess.READ, FileAccess.WRITE) else null
        } catch (e: IOException) {
            // The empty set is not null, so getFileAccess returns it directly and the file-mode
            // fallback is skipped.
            EnumSet.noneOf(FileAccess::class.java)
        }
    }

    private fun getAppDirectories(context: Context): List<String> {
        return listOf(
            context.filesDir.canonicalPath,
            context.cacheDir.canonicalPath
        )
    }

    protected open fun getAccessByFileMode(path: String): EnumSet<FileAccess> {
        val file = File(path)
        return EnumSet.noneOf(FileAccess::class.java).apply {
            if (file.canRead()) add(FileAccess.READ)
            if (file.canWrite()) add(FileAccess.WRITE)
        }
    }
}
