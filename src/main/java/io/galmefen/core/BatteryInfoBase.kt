/*
 * Answers BatteryInfoProvider from the battery broadcast alone. Level, plug state and status are
 * read anew on each access, and capacity is always null.
 */
package io.galmefen.core

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import io.galmefen.core.battery.BatteryPlugged
import io.galmefen.core.battery.BatteryStatus

/**
 * Reads the sticky ACTION_BATTERY_CHANGED broadcast, which carries no capacity.
 */
open class BatteryInfoBase(private val context: Context) : BatteryInfoProvider {
    /**
     * A null receiver returns the current sticky broadcast without registering anything.
     */
    private val batteryIntent: Intent?
        get() = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    /**
     * Missing extras read as -1, so any negative value becomes null.
     */
    private fun Intent.extra(name: String): Int? =
        getIntExtra(name, -1).takeIf { it >= 0 }

    override val capacity: Int? get() = null

    /**
     * The level as a percentage of the scale, e.g. 50 of 200 gives 25.
     */
    override val level: Int?
        get() {
            val intent = batteryIntent ?: return null
            val level = intent.extra(BatteryManager.EXTRA_LEVEL) ?: return null
            // A missing or zero scale gives null instead of dividing by zero.
            val scale = intent.extra(BatteryManager.EXTRA_SCALE)?.takeIf { it > 0 } ?: return null
            return level * 100 / scale
        }

    override val plugged: BatteryPlugged?
        get() = batteryIntent?.extra(BatteryManager.EXTRA_PLUGGED)?.let(BatteryPlugged::from)

    override val status: BatteryStatus?
        get() = batteryIntent?.extra(BatteryManager.EXTRA_STATUS)?.let(BatteryStatus::from)
}
