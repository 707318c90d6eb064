/*
 * One entry of AppList; Gson maps the snake_case keys app_name, force_update, application_id and
 * version_code onto these camelCase fields.
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

data class LauncherApp(
    @SerializedName("app_name")
    var appName: String,
    var url: String,
    var version: String,
    @SerializedName("force_update")
    var forceUpdate: Boolean,
    @SerializedName("application_id")
    var applicationId: String,
    @SerializedName("version_code")
    var versionCode: Int
)
