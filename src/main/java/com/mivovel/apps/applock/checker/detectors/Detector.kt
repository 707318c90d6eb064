/*
 * Common contract for detectors that return the foreground package, or null.
 */
package com.mivovel.apps.applock.checker.detectors

import android.content.Context

interface Detector {
    fun getForegroundApp(context: Context): String?
}
