/*
 * Maps integer plug-source codes to constants; from returns null for any unlisted code.
 */
package io.galmefen.core.battery

import androidx.annotation.Keep

@Keep
enum class BatteryPlugged(val value: Int) {
    AC(1), NOT_PLUGGED(0), USB(2), WIRELESS(4);

    @Keep
    companion object {
        fun from(value: Int) = values().find { it.value == value }
    }
}
