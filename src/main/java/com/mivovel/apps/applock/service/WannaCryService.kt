package com.mivovel.apps.applock.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.mivovel.apps.applock.checker.AppChecker
import com.mivovel.apps.applock.helper.SetDefaultLauncher
import com.mivovel.apps.applock.model.WhitelistApplication

import io.realm.Realm

/**
 * Watches the foreground app and sends the user home when it is neither this app nor whitelisted
 * with isLockApp false.
 */
class WannaCryService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val appChecker = AppChecker()
    private lateinit var realm: Realm
    /**
     * Set while SetDefaultLauncher's dialog is up, so it is not shown a second time.
     */
    private var isWaitingDismiss = false

    private val checkRunnable = object : Runnable {
        override fun run() {
            checkForegroundApp()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        realm = Realm.getDefaultInstance()
        handler.post(checkRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacks(checkRunnable)
        realm.close()
        super.onDestroy()
    }

    private fun checkForegroundApp() {
        if (isWaitingDismiss) return
        val foreground = appChecker.getForegroundApp(this) ?: return
        if (isAllowed(foreground)) return
        isWaitingDismiss = true
        SetDefaultLauncher(this, SetDefaultLauncher.CallbackSetDefaultLauncher { isWaitingDismiss = false })
                .launchHomeOrClearDefaultsDialog()
    }

    private fun isAllowed(packageName: String): Boolean {
        if (packageName == this.packageName) return true
        val whitelisted = realm.where(WhitelistApplication::class.java).equalTo("packageName", packageName).findFirst()
        return whitelisted != null && !whitelisted.isLockApp
    }

    companion object {
        private const val CHECK_INTERVAL_MS = 1000L

        @JvmStatic
        fun startWannaCryService(context: Context) {
            context.startService(Intent(context, WannaCryService::class.java))
        }
    }
}
