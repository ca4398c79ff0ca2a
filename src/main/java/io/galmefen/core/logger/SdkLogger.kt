/*
 * Prefixes every message with "[prefix] " and forwards the priority, throwable and a still-lazy
 * lambda to NSLog.println.
 */
package io.galmefen.core.logger

import androidx.annotation.Keep
import io.galmefen.core.NSLog

@Keep
class SdkLogger(private val prefix: String) : BaseLogger() {

    override fun println(priority: Int, t: Throwable?, lazyMessage: () -> String) =
        NSLog.println(priority, t) {
            "[$prefix] ${lazyMessage()}"
        }
}
