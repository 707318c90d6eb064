/*
 * Holds an app's package name, label, version, icon, flags, update markers and download URL;
 * isInstaller defaults to false.
 */
package com.mivovel.apps.model

import android.graphics.drawable.Drawable

data class AppInfo(
    var packageName: String,
    var name: String,
    var version: String,
    var versionCode: Int,
    var drawable: Drawable?,
    var flag: Int,
    var newVersion: Boolean,
    var forceUpdate: Boolean,
    var url: String,
    var isInstaller: Boolean = false,
)
