package io.galmefen.core.atomic

import androidx.annotation.Keep

import java.util.concurrent.atomic.AtomicBoolean

@Keep
class AtomicFlag {
    private val flag: AtomicBoolean = AtomicBoolean(false)

    val isSet: Boolean get() = flag.get()

    // Sets the flag, failing if it was already set
    fun require() {
        kotlin.require(set()) { "Flag is already set" }
    }

    fun reset() { flag.set(false) }
    /**
     * Returns true only for the one caller that flips it from false.
     */
    fun set(): Boolean = flag.compareAndSet(false, true)
}
