/*
 * Declares the Retrofit endpoints of the backend. Every call is a POST under the Authen or log
 * path. Login and the auth check send a LoginRequest body with no token, while the other calls
 * pass the session token in the x-QueQApplock-Token header. Calls that return data give a
 * Flowable, while logout and log creation give a Completable that only signals success or failure.
 */
package com.mivovel.apps.api

import com.mivovel.apps.model.AppList
import com.mivovel.apps.model.CheckAuthResponse
import com.mivovel.apps.model.CheckPasswordRequest
import com.mivovel.apps.model.CheckPasswordResponse
import com.mivovel.apps.model.LoggerRequest
import com.mivovel.apps.model.LoginRequest
import com.mivovel.apps.model.LoginResponse
import com.mivovel.apps.model.RequestSerialNo
import com.mivovel.apps.model.UserProfile

import io.reactivex.Completable
import io.reactivex.Flowable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    @POST("QueQAppLock/Authen/reqCheckAuth")
    fun checkAuth(
        @Body loginRequest: LoginRequest
    ): Flowable<CheckAuthResponse>

    @POST("QueQAppLock/Authen/reqChangePwd")
    fun changePassword(@Header("x-QueQApplock-Token") userToken: String,
                       @Body request: CheckPasswordRequest
    ): Flowable<CheckPasswordResponse>

    @POST("QueQAppLock/Authen/reqLogin")
    fun login(
        @Body loginRequest: LoginRequest
    ): Flowable<LoginResponse>

    @POST("QueQAppLock/Authen/reqLogout")
    fun logout(
        @Header("x-QueQApplock-Token") userToken: String
    ): Completable

    /**
     * The token and a serial number body are sent to get the app list, and the profile call below
     * uses the same body type.
     */
    @POST("QueQAppLock/Authen/reqAppList")
    fun fetchApplication(@Header("x-QueQApplock-Token") userToken: String,
                         @Body requestSerialNo: RequestSerialNo
    ): Flowable<AppList>

    @POST("QueQAppLock/Authen/reqUserProfile")
    fun fetchProfile(@Header("x-QueQApplock-Token") userToken: String,
                         @Body requestSerialNo: RequestSerialNo
    ): Flowable<UserProfile>

    @POST("QueQAppLock/log/reqCreateLog")
    fun logger(@Header("x-QueQApplock-Token") userToken: String,
               @Body request: LoggerRequest
    ): Completable
}
