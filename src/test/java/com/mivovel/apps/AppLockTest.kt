package com.mivovel.apps

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.mivovel.apps.applock.helper.SetDefaultLauncher
import com.mivovel.apps.applock.model.WhitelistApplication
import com.mivovel.apps.applock.service.WannaCryService
import com.mivovel.apps.ui.launcher.MainLauncherActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server()
        grantPermissions()
        signIn()
    }

    private fun usageAccess(granted: Boolean) {
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    @Test
    fun homeRequestsBothAccessesAndAsksAgainWhenARequestIsCancelled() {
        usageAccess(false)
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainLauncherActivity::class.java).setup().get()
        val requests = generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList()
        assertEquals(setOf(Settings.ACTION_USAGE_ACCESS_SETTINGS to 21, Settings.ACTION_MANAGE_OVERLAY_PERMISSION to 22),
                requests.map { it.intent.action to it.requestCode }.toSet())
        assertNull(shadowOf(activity).nextStartedService)
        for (request in requests) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
            assertEquals("Request Permission!", shadowOf(dialog).message)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val again = shadowOf(activity).nextStartedActivityForResult
            assertEquals(request.intent.action to request.requestCode, again.intent.action to again.requestCode)
        }
    }

    @Test
    fun withUsageAccessTheServiceStartsOnceAndAgainWhenTheScreenComesOn() {
        usageAccess(true)
        Robolectric.buildActivity(MainLauncherActivity::class.java).setup()
        assertEquals(listOf(WannaCryService::class.java.name), shadowOf(app).allStartedServices.map { it.component!!.className })
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WannaCryService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private var events = 0

    /** Brings packageName to the front, a second after the one before, and lets the service check. */
    private fun foreground(packageName: String): Intent? {
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        usage.addEvent(packageName, System.currentTimeMillis() - 60_000 + ++events * 1000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        shadowOf(app).clearNextStartedActivities()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun theServiceSendsHomeFromAppsThatAreNotAllowed() {
        usageAccess(true)
        Realm.getDefaultInstance().executeTransaction {
            it.insertOrUpdate(WhitelistApplication("com.example.a", "A", false))
            WhitelistApplication.installerWhitelist(it, true)
        }
        Robolectric.buildService(WannaCryService::class.java).create()
        assertNull(foreground("com.example.a"))
        assertNull(foreground(app.packageName))
        assertTrue(foreground("com.android.packageinstaller")!!.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(foreground("com.example.other")!!.hasCategory(Intent.CATEGORY_HOME))
        Realm.getDefaultInstance().executeTransaction { WhitelistApplication.installerWhitelist(it, false) }
        assertNull(foreground("com.android.packageinstaller"))
    }

    @Test
    fun setDefaultLauncherGoesHomeUnlessAnotherLauncherIsTheDefault() {
        var dismissed = 0
        val launcher = SetDefaultLauncher(app, SetDefaultLauncher.CallbackSetDefaultLauncher { dismissed++ })
        // this app is the default HOME
        assertTrue(launcher.launchHomeOrClearDefaultsDialog())
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(1, dismissed)

        // another launcher is the default
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val packageManager = shadowOf(app.packageManager)
        app.packageManager.setComponentEnabledSetting(ComponentName(app, MainLauncherActivity::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        val other = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.launcher"
                name = "com.example.launcher.Home"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.launcher" }
            }
        }
        packageManager.addResolveInfoForIntent(home, other)
        assertFalse(launcher.launchHomeOrClearDefaultsDialog())
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("Set Default Queue App Launcher!", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, dismissed)

        // no default at all
        packageManager.removeResolveInfosForIntent(home, "com.example.launcher")
        assertTrue(launcher.launchHomeOrClearDefaultsDialog())
        assertEquals(3, dismissed)

        // the settings screen cannot start: HOME opens instead, and this app stays a HOME candidate
        packageManager.addResolveInfoForIntent(home, other)
        shadowOf(app).checkActivities(true)
        assertFalse(launcher.launchHomeOrClearDefaultsDialog())
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(app.packageManager.queryIntentActivities(home, 0).any { it.activityInfo.name == MainLauncherActivity::class.java.name })
    }
}
