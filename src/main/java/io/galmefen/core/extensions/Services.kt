/*
 * Typed shortcuts for common system services, each null when getService cannot supply the expected
 * type. Each getter looks up the service anew on every read.
 */
package io.galmefen.core.extensions

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager

val Context.activityManager get() = getService<ActivityManager>(Context.ACTIVITY_SERVICE)
val Context.alarmManager get() = getService<AlarmManager>(Context.ALARM_SERVICE)
val Context.connectivityManager get() = getService<ConnectivityManager>(Context.CONNECTIVITY_SERVICE)

/**
 * TargetApi only affects lint; runCatching turns any throw during the lookup into null.
 */
@get:TargetApi(21)
val Context.jobScheduler get() = runCatching { getService<JobScheduler>(Context.JOB_SCHEDULER_SERVICE) }.getOrNull()

val Context.notificationManager get() = getService<NotificationManager>(Context.NOTIFICATION_SERVICE)
