/*
 * Runs the login call and publishes its progress as LoginState through observableLogin. A
 * LoginResponse cached in Hawk under "login" turns an attempt straight into success. Otherwise a
 * single connectivity reading decides whether to call the login service or fail with a
 * not-connected marker. The response code then selects success, lockout or failure. Instances come
 * only through Factory, since the constructor is private.
 */
package com.mivovel.apps.ui.auth

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.mivovel.apps.helper.AES256.Authentication
import com.mivovel.apps.helper.HttpManager
import com.mivovel.apps.model.LoginRequest
import com.mivovel.apps.model.LoginResponse

import android.net.NetworkInfo

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable

class AuthenticationViewModel private constructor(application: Application) : AndroidViewModel(application) {
    private var loginDisposable: Disposable? = null
    private val _observableLogin = MutableLiveData<LoginState>()

    val observableLogin : LiveData<LoginState> = _observableLogin

    fun requestLogin(loginRequest: LoginRequest) {
        _observableLogin.value = LoginState.Login(false)
        if (Hawk.get<LoginResponse>("login", null) != null) {
            _observableLogin.value = LoginState.LoginSuccessfully
        } else {
            // Cancels any attempt still in flight so results of an older request cannot arrive
            // after a newer one.
            loginDisposable?.dispose()
            // take(1) checks connectivity once, at subscription, instead of reacting to later
            // changes.
            loginDisposable = ReactiveNetwork.observeNetworkConnectivity(getApplication())
                .take(1)
                .flatMap { connectivity ->
                    if (connectivity.state() == NetworkInfo.State.CONNECTED)
                        // When not connected, the stream fails with a RuntimeException whose
                        // message is the marker the activity matches.
                        return@flatMap HttpManager.getInstance().service.login(loginRequest).toObservable()
                    else
                        return@flatMap Observable.error<LoginResponse>(Callable { RuntimeException("com.mivovel.apps.ACTION_NOT_CONNECT") })
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when {
                        it.code == "0000" -> {
                            // The saved request is what autoLogin reads back on the next launch.
                            Authentication.writeFileAuth(Gson().toJson(loginRequest))
                            _observableLogin.value = LoginState.LoginSuccessfully
                            Hawk.put("login", it)
                        }
                        it.code == "9007" -> {
                            _observableLogin.value = LoginState.Lock(it.message)
                            // setValue delivers each state to an active observer at once, so the
                            // lockout toast appears before the form is restored.
                            _observableLogin.value = LoginState.Login(true)
                        }
                        else -> {
                            _observableLogin.value = LoginState.LoginFail("เกิดข้อผิดพลาด! โปรดตรวจสอบ UserName,Password,Token")
                            _observableLogin.value = LoginState.Login(true)
                        }
                    }
                }, {
                    // Network and HTTP errors pass their own message through; the activity shows
                    // the generic warning for every message but the not-connected marker.
                    _observableLogin.value = LoginState.LoginFail(it.message ?: "message error! โปรดตรวจสอบการเชื่อมต่อ")
                    _observableLogin.value = LoginState.Login(true)
                })
        }

    }

    override fun onCleared() {
        super.onCleared()
        loginDisposable?.dispose()
    }

    fun autoLogin() {
        val readFileAuth = Authentication.readFileAuth()
        if (readFileAuth.isNotEmpty()) {
            val loginRequest: LoginRequest? = Gson().fromJson(readFileAuth, LoginRequest::class.java)
            // If parsing yields null, control falls through and the form is shown as if nothing
            // were stored.
            loginRequest?.let {
                requestLogin(it)
                return
            }
        }
        _observableLogin.value = LoginState.Login(true)

    }

    class Factory(private val application: Application) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds an AuthenticationViewModel, cast unchecked to
            // the requested type.
            return AuthenticationViewModel(application) as T
        }
    }
}
