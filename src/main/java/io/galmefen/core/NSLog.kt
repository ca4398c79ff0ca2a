/*
 * Writes library log lines to the platform log under one tag, filtered by a configurable minimum
 * level.
 */
package io.galmefen.core

import android.util.Log
import androidx.annotation.Keep
import io.galmefen.core.logger.BaseLogger

@Keep
object NSLog : BaseLogger() {
  private const val TAG = "Galmefen"

  /**
   * The default INFO skips debug priority 3 unless the platform enables the tag.
   */
  @JvmStatic
  var level: Level = Level.INFO

  /**
   * Entries map to platform priorities; filtering compares these numbers, not declaration order.
   */
  @Keep
  enum class Level(val priority: Int) {
    DEBUG(Log.DEBUG),
    ERROR(Log.ERROR),
    INFO(Log.INFO),
    WARN(Log.WARN)
  }

  override fun println(priority: Int, throwable: Throwable?, lazyMessage: () -> String) {
    if (!isLoggable(priority)) {
      return
    }

    // The message is built only after the level check passes; if building it throws, the line is
    // dropped silently.
    val message: String = runCatching {
      lazyMessage()
    }.fold(
      onSuccess = { it },
      onFailure = { return }
    )

    val messageText: String = if (throwable != null) {
      buildString {
        appendLine(message)
        append(Log.getStackTraceString(throwable))
      }
    } else {
      message
    }

    Log.println(priority, TAG, messageText)
  }

  /**
   * Logs when the priority meets the configured level, or when the platform has the Galmefen tag
   * enabled at that priority.
   */
  @Suppress("NOTHING_TO_INLINE")
  private inline fun isLoggable(priority: Int): Boolean =
    level.priority <= priority || Log.isLoggable(TAG, priority)
}
