/*
 * Combines two battery readers behind one BatteryInfoProvider. Each property walks the
 * implementations in list order, applies mapTry to the read, drops nulls and takes the first value
 * left.
 */
package io.galmefen.core.battery

import android.content.Context

import androidx.annotation.Keep

import io.galmefen.core.BatteryInfoBase
import io.galmefen.core.BatteryInfoProvider
import io.galmefen.core.extensions.mapTry

@Keep
class BatteryInfo(context: Context) : BatteryInfoProvider {
    /**
     * List order sets priority: io.galmefen.core.BatteryInfo is consulted before BatteryInfoBase
     * for every property.
     */
    private val implementations: List<BatteryInfoBase> = listOf(
        io.galmefen.core.BatteryInfo(context),
        BatteryInfoBase(context)
    )

    /**
     * A getter, so each property read builds a fresh sequence over the list.
     */
    private val sequence: Sequence<BatteryInfoProvider> get() = implementations.asSequence()

    /**
     * The first non-null value wins; null when no implementation yields a value.
     */
    override val capacity get() = sequence.mapTry { it.capacity }.filterNotNull().firstOrNull()
    override val level get() = sequence.mapTry { it.level }.filterNotNull().firstOrNull()
    override val plugged get() = sequence.mapTry { it.plugged }.filterNotNull().firstOrNull()
    override val status get() = sequence.mapTry { it.status }.filterNotNull().firstOrNull()
}
