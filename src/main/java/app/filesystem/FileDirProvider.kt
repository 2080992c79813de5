package app.filesystem

import java.io.File

/**
 * The app's own directories, as a file-system plugin hands them out.
 */
interface FileDirProvider {
    val filesDirectory: File
    val cacheDirectory: File
}
