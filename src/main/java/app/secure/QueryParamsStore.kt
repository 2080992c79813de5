package app.secure

/**
 * The query params set for network requests.
 */
internal object QueryParamsStore {
    @Volatile
    private var params: Map<String, String> = emptyMap()

    fun save(queryParams: Map<String, String>) {
        params = queryParams.toMap()
    }
}
