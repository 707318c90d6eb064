/*
 * Holds the login credentials plus device fields; Gson writes serialNo and boardToken as serial_no
 * and board_token.
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(var username: String, var password: String, @SerializedName("serial_no") var serialNo: String,
    @SerializedName("board_token") var boardToken: String)
