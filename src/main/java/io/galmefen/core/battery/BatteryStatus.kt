/*
 * Maps integer charge-status codes to constants; from returns null for an unlisted code such as 1.
 */
package io.galmefen.core.battery

import androidx.annotation.Keep

@Keep
enum class BatteryStatus(val value: Int) {
    CHARGING(2), DISCHARGING(3), FULL(5), NOT_CHARGING(4);

    @Keep
    companion object {
        fun from(value: Int) = values().find { it.value == value }
    }
}
