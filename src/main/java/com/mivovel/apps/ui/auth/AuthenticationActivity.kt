/*
 * Drives the login screen, which starts on a loading panel and asks for storage and phone-state
 * permissions. If they are granted, the view model tries a saved login; if not, the form is shown.
 * An observer on the view model's LoginState stream switches between form and loading panel, shows
 * toasts for failures and lockouts, and on success opens MainLauncherActivity and finishes. The
 * sign-in button checks the three fields, asks for the permissions again and passes a LoginRequest
 * to the view model.
 */
package com.mivovel.apps.ui.auth

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.mivovel.apps.R
import com.mivovel.apps.helper.HiddenPassTransformationMethod
import com.mivovel.apps.model.LoginRequest
import com.mivovel.apps.ui.launcher.MainLauncherActivity
import com.mivovel.apps.utils.MobileInformation
import com.tbruyelle.rxpermissions2.RxPermissions

import es.dmoral.toasty.Toasty

import io.reactivex.disposables.Disposable

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class AuthenticationActivity : AppCompatActivity() {
    private var permissionDisposable: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        val mPassword = findViewById<EditText>(R.id.inputPassword)
        mPassword!!.transformationMethod = HiddenPassTransformationMethod()
        val parentLogin = findViewById<LinearLayout>(R.id.parentLogin)!!
        // The form stays hidden until autoLogin finds no saved credentials or the permissions are
        // refused, so an automatic login runs behind the loading panel.
        parentLogin.visibility = View.GONE
        val parentLoading = findViewById<LinearLayout>(R.id.parentLoading)!!
        parentLoading.visibility = View.VISIBLE
        val rxPermissions = RxPermissions(this)
        val vm = ViewModelProviders.of(this, AuthenticationViewModel.Factory(application)).get(AuthenticationViewModel::class.java)
        vm.observableLogin.observe(this, Observer { state ->
            when (state) {
                is LoginState.LoginSuccessfully -> {
                    Toasty.success(this@AuthenticationActivity, R.string.toast_text_login_success, Toast.LENGTH_SHORT, true).show()
                    startActivity(Intent(this@AuthenticationActivity, MainLauncherActivity::class.java))
                    finish()
                }
                is LoginState.LoginFail -> {
                    // The view model fails with this exact text when the first connectivity
                    // reading is not CONNECTED, so only that case gets the network toast; every
                    // other failure, including server rejections, gets the generic warning.
                    when (state.message) {
                        "com.mivovel.apps.ACTION_NOT_CONNECT" -> {
                            Toasty.error(this@AuthenticationActivity, R.string.text_connect_network_plz, Toast.LENGTH_SHORT, true).show()
                        }
                        else -> {
                            Toasty.warning(this@AuthenticationActivity, R.string.text_login_fail_message, Toast.LENGTH_SHORT, true).show()
                        }
                    }
                }
                is LoginState.Lock -> {
                    // Joins the lock message from the server with a localized suffix and shows it
                    // longer than the other toasts.
                    Toasty.error(this@AuthenticationActivity, "${state.message} ${resources.getString(R.string.text_login_fail)}", Toast.LENGTH_LONG, true).show()
                }
                is LoginState.Login -> {
                    // Login(true) means show the form; Login(false) means a request is in flight
                    // and the loading panel shows.
                    if (state.isLogin) {
                        parentLogin.visibility = View.VISIBLE
                        parentLoading.visibility = View.GONE
                    } else {
                        parentLogin.visibility = View.GONE
                        parentLoading.visibility = View.VISIBLE
                    }
                }
            }
        })

        permissionDisposable = rxPermissions
            .request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
            )
            .subscribe { p ->
                if (p!!) {
                    // autoLogin replays credentials saved by an earlier successful login, or emits
                    // Login(true) to show the form if none are stored.
                    vm.autoLogin()
                } else {
                    // Without the permissions the form is still shown, but tapping sign-in sends
                    // nothing until they are granted.
                    parentLogin.visibility = View.VISIBLE
                    parentLoading.visibility = View.GONE
                }
            }

        val btnSignIn = findViewById<Button>(R.id.btnSignIn)
        btnSignIn!!.setOnClickListener {
            val strUsername = findViewById<EditText>(R.id.inputUsername).text.toString().trim()
            val strPassword = findViewById<EditText>(R.id.inputPassword).text.toString().trim()
            val strToken = findViewById<EditText>(R.id.inputToken).text.toString().trim()
            // Values are trimmed first, so fields holding only spaces count as empty and no
            // request is made.
            if (strUsername.isBlank() || strPassword.isBlank() || strToken.isBlank()) {
                Toasty.warning(
                    this@AuthenticationActivity,
                    R.string.text_login_fail_message,
                    Toast.LENGTH_SHORT,
                    true
                ).show()
                return@setOnClickListener
            }

            // Permissions are asked for again on each tap; if any is refused, nothing is sent and
            // no message is shown.
            permissionDisposable = rxPermissions
                .request(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
                )
                .subscribe { p ->
                    if (p!!) {
                        val macWlan0 = MobileInformation.getMACAddress("wlan0")
                        vm.requestLogin(LoginRequest(strUsername, strPassword, macWlan0!!, strToken))
                    }
                }

            // The keyboard is hidden right after the permission request is made, whatever its
            // outcome.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(findViewById<EditText>(R.id.inputUsername).windowToken, 0)
            imm?.hideSoftInputFromWindow(findViewById<EditText>(R.id.inputPassword).windowToken, 0)
            imm?.hideSoftInputFromWindow(findViewById<EditText>(R.id.inputToken).windowToken, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending permission callback from touching this finished activity's views or view
        // model.
        permissionDisposable?.dispose()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets Calligraphy apply its fonts to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    companion object {
        @JvmStatic
        fun open(context: Context) {
            context.startActivity(Intent(context, AuthenticationActivity::class.java))
        }
    }

}
