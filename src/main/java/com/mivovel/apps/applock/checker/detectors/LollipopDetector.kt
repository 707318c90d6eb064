/*
 * Finds the foreground app by replaying the last hour of usage events and keeping the package of
 * the latest move-to-foreground event.
 */
package com.mivovel.apps.applock.checker.detectors

import android.annotation.TargetApi
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build

import com.mivovel.apps.utils.hasUsageStatsPermission

class LollipopDetector : Detector {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    override fun getForegroundApp(context: Context): String? {
        var currentApp: String? = null

        // Without usage-stats access there is nothing to read, so the caller gets null.
        if (!hasUsageStatsPermission(context))
            return null

        val usageStatsManager: UsageStatsManager =
                context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val currentTime: Long = System.currentTimeMillis()
        // Look at the usage events of the last hour
        val usageEvents: UsageEvents = usageStatsManager.queryEvents(currentTime - 3600000, currentTime)
        val event = UsageEvents.Event()

        // Events arrive in time order, so each match overwrites the one before it. If no app moved
        // to the foreground within the hour, the result stays null.
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                currentApp = event.packageName
            }
        }
        return currentApp
    }
}
