package vpn.bridge

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Plays Dart's side of a channel: records what a method call answered, or the events sent.
 */
class Answer : MethodChannel.Result, EventChannel.EventSink {
    val values = mutableListOf<Any?>()
    var errorCode: String? = null
    var notImplemented = false
    var onMainThread = true

    override fun success(result: Any?) {
        values += result
        onMainThread = onMainThread && Looper.myLooper() == Looper.getMainLooper()
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        notImplemented = true
    }
}
