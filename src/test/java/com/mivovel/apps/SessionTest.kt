/*
 * Covers the signed-in session against the reloaded test server: signing out, changing the
 * password on ResetPasswordActivity and checking credentials. api reaches the app's ApiService
 * through HttpManager, so a test can call the server directly and block on the reply. Most tests
 * sign in first through the shared helper, which stores the login in Hawk. The forced-reset test
 * reloads the server with the account's force_change_pwd_flag set.
 */
package com.mivovel.apps

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.mivovel.apps.helper.AES256.Authentication
import com.mivovel.apps.helper.AutoUpdateManager
import com.mivovel.apps.helper.HttpManager
import com.mivovel.apps.model.LoginRequest
import com.mivovel.apps.model.LoginResponse
import com.mivovel.apps.model.RequestSerialNo
import com.mivovel.apps.ui.auth.AuthenticationActivity
import com.mivovel.apps.ui.auth.reset.ResetPasswordActivity
import com.mivovel.apps.ui.launcher.MainLauncherActivity
import com.orhanobut.hawk.Hawk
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
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks HttpManager for its service again.
     */
    private val api get() = HttpManager.getInstance().service

    @Before
    fun setUp() {
        server()
        grantPermissions()
    }

    @Test
    fun signOutEndsTheSessionAndClearsWhatWasStored() {
        signIn()
        val token = Hawk.get<LoginResponse>("login").token
        // Leaves an auth file and a downloaded file in place so the test can see that sign-out
        // removes both.
        Authentication.writeFileAuth(Gson().toJson(LoginRequest(USERNAME, PASSWORD, "", "BOARD-1")))
        val download = File(AutoUpdateManager.downloadFolder(), "old.apk").apply { parentFile.mkdirs(); writeText("apk") }
        val activity = Robolectric.buildActivity(MainLauncherActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnSignOut).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(Hawk.get<LoginResponse>("login"))
        assertEquals("", Authentication.readFileAuth())
        assertFalse(download.exists())
        // The old token must now be refused: materialize turns the error into a notification whose
        // HttpException carries 401.
        val refused = api.fetchProfile(token, RequestSerialNo()).materialize().blockingFirst().error
        assertEquals(401, (refused as HttpException).code())
    }

    private fun resetScreen(old: String, new: String, confirm: String = new): ResetPasswordActivity {
        val activity = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.inputOldPassword).setText(old)
        activity.findViewById<EditText>(R.id.inputPassword).setText(new)
        activity.findViewById<EditText>(R.id.inputConfirmPassword).setText(confirm)
        activity.findViewById<View>(R.id.btnConfirm).performClick()
        return activity
    }

    @Test
    fun changePasswordClearsTheForcedFlagSoTheResetScreenStopsReopening() {
        // Marks the first account as forced to change its password before the sign-in.
        server { it["accounts"].asJsonArray[0].asJsonObject.addProperty("force_change_pwd_flag", true) }
        signIn()
        val home = Robolectric.buildActivity(MainLauncherActivity::class.java).setup()
        // With that flag set, the home screen opens the reset screen straight away.
        assertEquals(ResetPasswordActivity::class.java.name, shadowOf(home.get()).nextStartedActivity.component!!.className)

        val activity = resetScreen(PASSWORD, "new-secret")
        waitUntil { activity.isFinishing }
        assertEquals(app.getString(R.string.toast_text_change_password_success), ShadowToast.getTextOfLatestToast())
        // After the change, the stored login no longer asks for a reset, and the server holds the
        // new password.
        assertFalse(Hawk.get<LoginResponse>("login").isChangePassword)
        assertEquals("new-secret", TestServer.instance.account(USERNAME)["password"].asString)
        // Clears earlier starts, so the null check below sees only what the pause and resume
        // start.
        shadowOf(app).clearNextStartedActivities()
        home.pause().resume()
        assertNull(shadowOf(home.get()).nextStartedActivity)
    }

    @Test
    fun changePasswordRejectsBadInput() {
        signIn()
        // Mismatched new and confirm passwords are caught on the device with a toast, and so are
        // blank fields of one space, with a fixed message.
        resetScreen(PASSWORD, "a", "b")
        assertEquals(app.getString(R.string.toast_text_invalid_password_not_match), ShadowToast.getTextOfLatestToast())
        resetScreen(PASSWORD, " ", " ")
        assertEquals("กรุณากรอก password", ShadowToast.getTextOfLatestToast())
        // Valid input with a wrong old password goes to the server, whose message follows "not
        // success."; the screen stays open and the password is unchanged.
        val activity = resetScreen("wrong", "c")
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("not success.") }
        assertEquals("not success. The old password is incorrect", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(PASSWORD, TestServer.instance.account(USERNAME)["password"].asString)
    }

    @Test
    fun changePasswordWithoutAStoredLoginGoesBackToSignIn() {
        // No signIn here, so with no stored login the reset screen finishes and opens the sign-in
        // screen.
        val activity = resetScreen(PASSWORD, "c")
        assertTrue(activity.isFinishing)
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun checkAuthAnswersThroughHttpManager() {
        // The valid reply carries the account's user id, which the test data sets to 7.
        val valid = api.checkAuth(LoginRequest(USERNAME, PASSWORD, "", "BOARD-1")).blockingFirst()
        assertTrue(valid.valid)
        assertEquals("7", valid.userId)
        assertFalse(api.checkAuth(LoginRequest(USERNAME, "wrong", "", "BOARD-1")).blockingFirst().valid)
    }
}
