// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: only the EventSink interface
// through which a handler streams events to Dart.
package io.flutter.plugin.common

class EventChannel {
    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
