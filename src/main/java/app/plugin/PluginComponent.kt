package app.plugin

/**
 * A plugin part, registered under each interface it lists in supportedTypes.
 */
interface PluginComponent {
    val supportedTypes: List<Class<*>>
}
