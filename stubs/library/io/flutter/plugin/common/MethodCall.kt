// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (Flutter's embedding is not served
// by the registry): a method name and its arguments, as a Flutter method channel hands them in.
package io.flutter.plugin.common

class MethodCall(
    @JvmField val method: String,
    @JvmField val arguments: Any?
) {
    /**
     * The argument under key when the arguments are a map; null when it or the map is missing.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
