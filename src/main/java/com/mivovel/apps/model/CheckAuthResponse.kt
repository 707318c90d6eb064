/*
 * Gson maps "user_id" onto userId; valid stays false when the reply omits it.
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

data class CheckAuthResponse(
    @SerializedName("user_id")
    var userId: String = "",
    var valid: Boolean = false
) : ResponseCode()
