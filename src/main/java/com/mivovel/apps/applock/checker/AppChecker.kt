/*
 * Reports the package of the foreground app through a detector chosen on first use: the
 * usage-events detector on post-Lollipop devices, and the older detector otherwise.
 */
package com.mivovel.apps.applock.checker

import android.content.Context

import com.mivovel.apps.applock.checker.detectors.Detector
import com.mivovel.apps.applock.checker.detectors.LollipopDetector
import com.mivovel.apps.applock.checker.detectors.PreLollipopDetector
import com.mivovel.apps.utils.Utils

class AppChecker {

    private val detector: Detector by lazy {
        if (Utils.postLollipop())
            LollipopDetector()
        else
            PreLollipopDetector()
    }

    fun getForegroundApp(context: Context): String? {
        return detector.getForegroundApp(context)
    }
}
