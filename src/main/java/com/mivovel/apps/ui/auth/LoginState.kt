/*
 * States published by the login view model and rendered by the login screen.
 */
package com.mivovel.apps.ui.auth

sealed class LoginState {
    object LoginSuccessfully : LoginState()
    class Login(val isLogin: Boolean) : LoginState()
    class LoginFail(val message: String) : LoginState()
    class Lock(val message: String) : LoginState()
    object Logout : LoginState()
}
