/*
 * Drives the sign-in screen that the manifest's launcher intent opens, against the test server
 * reloaded in setUp. launch() checks that the launch intent names AuthenticationActivity before
 * building it, signIn fills the three fields and clicks, and formShown reads whether the login
 * panel is visible. Server replies arrive off the main thread, so tests poll with waitUntil for a
 * toast, the form or the activity finishing. The cases are the permission prompt, blank fields,
 * failed and locked accounts, network loss and change, and a sign-in stored in Hawk and the auth
 * file.
 */
package com.mivovel.apps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.mivovel.apps.helper.AES256.Authentication
import com.mivovel.apps.model.LoginRequest
import com.mivovel.apps.model.LoginResponse
import com.mivovel.apps.ui.auth.AuthenticationActivity
import com.mivovel.apps.ui.launcher.MainLauncherActivity
import com.orhanobut.hawk.Hawk
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {
    /**
     * Robolectric's application for each test, which the first test asserts is
     * LauncherApplication.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server()
    }

    private fun launch(): AuthenticationActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails if the manifest's launcher activity is no longer the sign-in screen.
        assertEquals(AuthenticationActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(AuthenticationActivity::class.java, intent).setup().get()
    }

    /**
     * The token defaults to BOARD-1, the same board value the shared signIn helper sends.
     */
    private fun AuthenticationActivity.signIn(username: String, password: String, token: String = "BOARD-1") {
        findViewById<EditText>(R.id.inputUsername).setText(username)
        findViewById<EditText>(R.id.inputPassword).setText(password)
        findViewById<EditText>(R.id.inputToken).setText(token)
        findViewById<View>(R.id.btnSignIn).performClick()
    }

    private fun AuthenticationActivity.formShown() = findViewById<View>(R.id.parentLogin).visibility == View.VISIBLE

    @Test
    fun startsFromTheManifestAndShowsTheFormOnceThePermissionsAreGranted() {
        assertTrue(app is LauncherApplication)
        // Realm.getDefaultInstance throws when no default configuration has been set, so this
        // checks that the application set Realm up.
        Realm.getDefaultInstance().close()
        val activity = launch()
        // No permissions are granted yet, so the form stays hidden and the activity has asked for
        // them, READ_PHONE_STATE among them.
        assertTrue(!activity.formShown())
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_PHONE_STATE in request.requestedPermissions)
        // Grants the permissions first, as the system would, then delivers the result straight to
        // the activity; the form must appear after that.
        grantPermissions()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitUntil { activity.formShown() }
    }

    @Test
    fun aDeniedPermissionStillShowsTheForm() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        // Denying every requested permission still leads to the form.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitUntil { activity.formShown() }
    }

    @Test
    fun aBlankFieldWarnsWithoutACall() {
        grantPermissions()
        val activity = launch()
        // A password of one space counts as blank. The fail toast is checked with no wait, so it
        // appears on the click itself, without a server round trip.
        activity.signIn(USERNAME, " ")
        assertEquals(app.getString(R.string.text_login_fail_message), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.formShown())
    }

    @Test
    fun wrongPasswordsFailThenLockWithTheServersMessage() {
        grantPermissions()
        val activity = launch()
        // The first two wrong passwords give the generic failure toast; reset clears the previous
        // toast so the wait sees the new one.
        repeat(2) {
            ShadowToast.reset()
            activity.signIn(USERNAME, "wrong")
            waitUntil { ShadowToast.getLatestToast() != null }
            assertEquals(app.getString(R.string.text_login_fail_message), ShadowToast.getTextOfLatestToast())
        }
        // The third failure gives the server's lock message followed by the app's text_login_fail
        // string.
        val locked = "This account is locked after 3 failed sign-ins. ${app.getString(R.string.text_login_fail)}"
        activity.signIn(USERNAME, "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast() == locked }
        ShadowToast.reset()
        // Once the account is locked, even the right password gets the same message, the form
        // stays visible and no login is stored.
        activity.signIn(USERNAME, PASSWORD)
        waitUntil { ShadowToast.getTextOfLatestToast() == locked && activity.formShown() }
        assertNull(Hawk.get<LoginResponse>("login"))
    }

    /** The device moves to Wi-Fi and back to mobile data, as the app's network callbacks hear it. */
    private fun switchNetworks() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // listOf reads manager.activeNetworkInfo before the first switch, so the loop sets Wi-Fi,
        // then restores the original network, firing onAvailable on every registered callback each
        // time.
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        for (info in listOf(wifi, manager.activeNetworkInfo)) {
            shadowOf(manager).setActiveNetworkInfo(info)
            shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork) }
        }
    }

    @Test
    fun aNetworkChangeAfterAFailedSignInSendsItNoMore() {
        grantPermissions()
        val activity = launch()
        activity.signIn(USERNAME, "wrong")
        waitUntil { ShadowToast.getLatestToast() != null }
        // The network change must not send the failed attempt again; the correct sign-in that
        // follows then finishes the screen.
        switchNetworks()
        activity.signIn(USERNAME, PASSWORD)
        waitUntil { activity.isFinishing }
    }

    @Test
    fun signInKeepsTheLoginAndOpensTheHomeScreen() {
        grantPermissions()
        val activity = launch()
        activity.signIn(USERNAME, PASSWORD)
        waitUntil { activity.isFinishing }
        assertEquals(app.getString(R.string.toast_text_login_success), ShadowToast.getTextOfLatestToast())
        // Success opens MainLauncherActivity, stores a login with a token under the Hawk key
        // login, and writes the username to the auth file as JSON.
        assertEquals(MainLauncherActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(Hawk.get<LoginResponse>("login").token.isNotEmpty())
        assertEquals(USERNAME, Gson().fromJson(Authentication.readFileAuth(), LoginRequest::class.java).username)
    }

    @Test
    fun aRestartSignsInAgainFromTheStoredAuthFile() {
        grantPermissions()
        // A stored auth file alone signs in on launch, with no field filled in.
        Authentication.writeFileAuth(Gson().toJson(LoginRequest(USERNAME, PASSWORD, "", "BOARD-1")))
        val activity = launch()
        waitUntil { activity.isFinishing }
        assertEquals(MainLauncherActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(Hawk.get<LoginResponse>("login").token.isNotEmpty())
    }

    @Test
    fun withoutNetworkTheConnectToastShows() {
        grantPermissions()
        // With no active network, a sign-in shows the connect toast and leaves the form in place.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = launch()
        activity.signIn(USERNAME, PASSWORD)
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.text_connect_network_plz), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.formShown())
    }
}
