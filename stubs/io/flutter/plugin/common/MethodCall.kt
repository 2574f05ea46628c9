// Stand-in for Flutter's method call (the Flutter engine is a host, not rebuilt).
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Map<String, Any?> = emptyMap()) {
    /** The argument under key, or null when absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
