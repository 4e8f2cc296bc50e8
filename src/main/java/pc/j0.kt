package pc

object j0 {
    /** An empty map. */
    @JvmStatic
    fun h(): Map<String, Any> = emptyMap()
}
