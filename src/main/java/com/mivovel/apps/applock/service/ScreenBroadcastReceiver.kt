package com.mivovel.apps.applock.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.mivovel.apps.utils.hasUsageStatsPermission
import com.mivovel.apps.utils.isServiceRunning

/**
 * Registered by the home screen for the screen turning on and off. When the screen comes on, the
 * lock service is started again if usage access is granted and it is not running.
 */
class ScreenBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_ON
                && hasUsageStatsPermission(context) && !isServiceRunning(context, WannaCryService::class.java)) {
            WannaCryService.startWannaCryService(context)
        }
    }
}
