/*
 * Gson maps the JSON "applist" array onto launcher entries, leaving an empty list when the key is
 * absent.
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

data class AppList(
    @SerializedName("applist")
    var applicationLaunchers: List<LauncherApp> = emptyList()
) : ResponseCode()
