/*
 * Log entry body that Gson writes with keys serial_no, log_type_id, Application_id and
 * Description; logType defaults to 2 when not given.
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

class LoggerRequest(
    @SerializedName("serial_no")
    var serialNo: String,
    @SerializedName("log_type_id")
    var logType: Int = 2,
    @SerializedName("Application_id")
    var applicationId: String,
    @SerializedName("Description")
    var description: String
)
