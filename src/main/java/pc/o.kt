package pc

object o {
    /** An empty list. */
    @JvmStatic
    fun i(): List<Any> = emptyList()
}
