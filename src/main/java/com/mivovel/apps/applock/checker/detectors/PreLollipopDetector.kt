package com.mivovel.apps.applock.checker.detectors

import android.app.ActivityManager
import android.content.Context

class PreLollipopDetector : Detector {
    /**
     * The package of the top activity of the most recent running task.
     */
    @Suppress("DEPRECATION")
    override fun getForegroundApp(context: Context): String? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.getRunningTasks(1).firstOrNull()?.topActivity?.packageName
    }
}
