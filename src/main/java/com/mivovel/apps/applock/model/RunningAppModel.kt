/*
 * Immutable holder of one running app's package name.
 */
package com.mivovel.apps.applock.model

data class RunningAppModel(val packageName: String)
