package unnamed

/** kotlin.text helpers for the Java callers and the keeper's address comparison. */
object StringUtils {
    @JvmStatic
    fun isBlank(text: CharSequence): Boolean = text.isBlank()

    @JvmStatic
    fun contains(text: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean = text.contains(other, ignoreCase)

    @JvmStatic
    fun sameAddress(a: String?, b: String?): Boolean = a.equals(b, ignoreCase = true)
}
