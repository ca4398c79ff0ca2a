package io.galmefen.core

import io.galmefen.core.battery.BatteryPlugged
import io.galmefen.core.battery.BatteryStatus

/**
 * Each value is null when its source cannot tell it.
 */
interface BatteryInfoProvider {
    val capacity: Int?
    val level: Int?
    val plugged: BatteryPlugged?
    val status: BatteryStatus?
}
