package unnamed

/** Kotlin's null-safe equality for the Java callers. */
object KotlinChecks {
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}
