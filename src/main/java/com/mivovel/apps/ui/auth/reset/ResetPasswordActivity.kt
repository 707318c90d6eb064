/*
 * Lets a signed-in user change their password. Three masked fields are checked locally first. The
 * old and new passwords and a MAC address are then sent with the token of the login stored in
 * Hawk. If no login is stored, the user is logged out and sent to AuthenticationActivity instead.
 * The request runs on the io scheduler and its result is handled on the main thread, which hides
 * the loading view and shows a toast. The subscription is kept in one field so onDestroy can
 * dispose it.
 */
package com.mivovel.apps.ui.auth.reset

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.orhanobut.hawk.Hawk
import com.mivovel.apps.R
import com.mivovel.apps.helper.AES256.Authentication
import com.mivovel.apps.helper.HiddenPassTransformationMethod
import com.mivovel.apps.helper.HttpManager
import com.mivovel.apps.model.CheckPasswordRequest
import com.mivovel.apps.model.LoginResponse
import com.mivovel.apps.ui.auth.AuthenticationActivity
import com.mivovel.apps.utils.MobileInformation

import es.dmoral.toasty.Toasty

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.reset_password_activity.*

import timber.log.Timber

class ResetPasswordActivity : AppCompatActivity() {

    private var disposable: Disposable? = null
    /**
     * Read only once, when the activity object is created, so a login saved later while this
     * screen is open is not seen here. A null value sends the confirm button down the logout path.
     */
    private val userLogin: LoginResponse? = Hawk.get("login", null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reset_password_activity)

        // One transformation instance is shared by all three password fields.
        val passwordTransformation = HiddenPassTransformationMethod()
        inputOldPassword.transformationMethod = passwordTransformation
        inputPassword.transformationMethod = passwordTransformation
        inputConfirmPassword.transformationMethod = passwordTransformation


        tvBack.setOnClickListener {
            finish()
        }

        btnConfirm.setOnClickListener {
            // Each value is trimmed before the checks, so input made only of spaces counts as
            // blank and surrounding spaces are never sent.
            val oldPass = inputOldPassword.text.toString().trim()
            val pass = inputPassword.text.toString().trim()
            val confirmPass = inputConfirmPassword.text.toString().trim()
            if (oldPass.isBlank() || pass.isBlank() || confirmPass.isBlank()) {
                Toasty.warning(this, "กรุณากรอก password", Toast.LENGTH_SHORT, true).show()
            } else if (pass == confirmPass) {
                if (userLogin != null) {
                    loadingView.visibility = View.VISIBLE
                    val mac = MobileInformation.getMACAddress("wlan0")
                    // Each tap that gets this far replaces the stored subscription, and only the
                    // latest one is disposed in onDestroy.
                    disposable = HttpManager.getInstance().service
                            .changePassword(userLogin.token, CheckPasswordRequest(oldPass, pass, mac))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                loadingView.visibility = View.GONE
                                // Success needs a non-null response whose code equals "0000". Any
                                // other code shows an error toast with the response message and
                                // keeps the screen open.
                                if (it != null && "0000" == it.code) {
                                    // The login is re-read from storage and saved back with
                                    // isChangePassword cleared. If nothing is stored, nothing is
                                    // written.
                                    val loginStatus: LoginResponse? = Hawk.get("login")
                                    loginStatus?.apply {
                                        this.isChangePassword = false
                                        Hawk.put("login", this)
                                    }
                                    Toasty.success(this, R.string.toast_text_change_password_success, Toast.LENGTH_SHORT, true).show()
                                    finish()
                                } else {
                                    Toasty.error(this, "not success. ${it.message}", Toast.LENGTH_SHORT, true).show()
                                }
                            }, {
                                // Errors from the stream end up here: the throwable is logged
                                // through Timber, a generic error toast is shown, and the screen
                                // stays open so the user can retry.
                                loadingView.visibility = View.GONE
                                Timber.e(it)
                                Toasty.error(this, "เกิดข้อผิดพลาดโปรดลองใหม่อีกครั้ง", Toast.LENGTH_SHORT, true).show()
                            })
                } else {
                    // With no stored login there is no token to send, so the session is cleared
                    // and this screen is replaced by the authentication flow.
                    Authentication.logout()
                    startActivity(Intent(this, AuthenticationActivity::class.java))
                    finish()
                }

            } else {
                Toasty.error(this, R.string.toast_text_invalid_password_not_match, Toast.LENGTH_LONG, true).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the subscribe callbacks from touching views after the activity is
        // destroyed.
        disposable?.dispose()
    }
}
