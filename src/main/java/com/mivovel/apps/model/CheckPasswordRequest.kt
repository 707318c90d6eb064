/*
 * Request carrying the old password, the new password and a serial number; Gson writes the first
 * and last as "old_password" and "serial_no".
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

class CheckPasswordRequest(
    @SerializedName("old_password")
    var oldPassword: String,
    var password: String,
    @SerializedName("serial_no")
    var serialNo: String
)
