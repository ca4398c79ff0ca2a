// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: only the Result interface
// through which a handler answers a method call.
package io.flutter.plugin.common

class MethodChannel {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
