/*
 * Callback for short and long presses of the home button.
 */
package com.mivovel.apps.applock.helper

interface OnHomePressedListener {
    fun onHomePressed()
    fun onHomeLongPressed()
}
