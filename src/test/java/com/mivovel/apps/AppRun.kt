package com.mivovel.apps

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.junit.Test
import org.junit.runner.RunWith
import android.content.Intent
import android.widget.Button
import android.widget.EditText

/**
 * The README's start command (not a test): the stand-in API server on loopback, then, under
 * Robolectric, LauncherApplication and the manifest's LAUNCHER activity as Android starts them,
 * printing what the screen shows. With -Dlogin=username,password,token it signs in on that screen
 * and prints the screen that opens next.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        TestServer.instance
        grantPermissions()
        val app = RuntimeEnvironment.getApplication()
        var activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val login = System.getProperty("login")?.split(",") ?: return
        for ((id, value) in listOf(R.id.inputUsername, R.id.inputPassword, R.id.inputToken).zip(login)) {
            activity.findViewById<EditText>(id).setText(value)
        }
        activity.findViewById<Button>(R.id.btnSignIn).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        shadowOf(activity).nextStartedActivity?.let { activity = start(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        Thread.sleep(1500)
        waitUntil { true }
        println("=== ${activityClass.simpleName}\n${screenText(activity)}\n===")
        return activity
    }
}
