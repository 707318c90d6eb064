/*
 * Open base class that adds the return_code and return_message JSON fields to any response model
 * extending it.
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

open class ResponseCode() {

    @SerializedName("return_code") var code: String = ""
    @SerializedName("return_message") var message: String = ""
}
