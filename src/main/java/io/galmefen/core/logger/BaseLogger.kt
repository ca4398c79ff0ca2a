/*
 * A logger whose v, d, i, w and e methods map to android.util.Log priorities. All of them funnel
 * into one abstract println that takes a lazy message. The String overloads wrap their text in a
 * lambda, so a subclass implements only that println and decides whether the message is ever
 * built.
 */
package io.galmefen.core.logger

import android.util.Log
import androidx.annotation.Keep

@Keep
abstract class BaseLogger {
    @JvmOverloads
    fun v(t:Throwable? = null, lazyMessage:()->String) = println(Log.VERBOSE, t, lazyMessage)

    @JvmOverloads
    fun v(message: String, t:Throwable? = null) = v(t) { message }

    @JvmOverloads
    fun d(t:Throwable? = null, lazyMessage:()->String) = println(Log.DEBUG, t, lazyMessage)

    @JvmOverloads
    fun d(message: String, t:Throwable? = null) = d(t) { message }

    @JvmOverloads
    fun i(t:Throwable? = null, lazyMessage:()->String) = println(Log.INFO, t, lazyMessage)

    @JvmOverloads
    fun i(message: String, t:Throwable? = null) = i(t) { message }

    @JvmOverloads
    fun w(t:Throwable? = null, lazyMessage:()->String) = println(Log.WARN, t, lazyMessage)

    @JvmOverloads
    fun w(message: String, t:Throwable? = null) = w(t) { message }

    @JvmOverloads
    fun e(t:Throwable? = null, lazyMessage:()->String) = println(Log.ERROR, t, lazyMessage)

    @JvmOverloads
    fun e(message: String, t:Throwable? = null) = e(t) { message }

    @JvmOverloads
    fun println(priority: Int, message: String, t: Throwable? = null) = println(priority, t) { message }

    /**
     * The lambda runs only if an implementation invokes it, so costly messages are skipped when
     * dropped.
     */
    abstract fun println(priority: Int, t: Throwable?, lazyMessage: () -> String)
}
