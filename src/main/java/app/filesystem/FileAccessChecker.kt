package app.filesystem

import android.content.Context
import java.util.EnumSet

/**
 * Tells which kinds of access the app has to a path.
 */
interface FileAccessChecker {
    fun getFileAccess(context: Context, path: String): EnumSet<FileAccess>
}
