package app.filesystem

/**
 * Kinds of access a path may grant.
 */
enum class FileAccess {
    READ,
    WRITE
}
