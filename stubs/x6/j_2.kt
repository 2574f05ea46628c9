// Stand-in for Flutter's method call (the Flutter engine is a host, not rebuilt): a is the method's name.
package x6

class j_2(val a: String, private val arguments: Map<String, Any?> = emptyMap()) {
    /** The argument under key, or null when absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T? = arguments[key] as T?
}
