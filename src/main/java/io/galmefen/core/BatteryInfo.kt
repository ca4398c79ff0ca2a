/*
 * Reads battery figures from the platform BatteryManager, which may be absent, so each property
 * yields null rather than failing.
 */
package io.galmefen.core

import android.annotation.TargetApi
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import io.galmefen.core.battery.BatteryStatus

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BatteryInfo(context: Context) : BatteryInfoBase(context) {
  /**
   * Looked up once; a lookup error leaves it null.
   */
  val batteryManager: BatteryManager? by lazy {
    runCatching {
      context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    }.getOrNull()
  }

  /**
   * Charge counter in microampere-hours, not a percentage; level below gives the remaining
   * capacity in percent.
   */
  override val capacity: Int?
    get() = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)

  override val level: Int?
    get() = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

  @get:TargetApi(Build.VERSION_CODES.O)
  override val status: BatteryStatus?
    get() = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
      ?.let(BatteryStatus::from)
}
