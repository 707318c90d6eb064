/*
 * Login result read by Gson, carrying validity, failure count, user id and token, plus the
 * inherited return code and message.
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(var valid: Boolean, @SerializedName("pwd_fail_count") var failCount: Int, @SerializedName("user_id") var userId: Int, var token: String, @SerializedName("force_change_pwd_flag") var isChangePassword: Boolean): ResponseCode()
