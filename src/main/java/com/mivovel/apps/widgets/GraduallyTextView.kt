package com.mivovel.apps.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * While loading, its text appears one character at a time, over and over.
 */
class GraduallyTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    private var graduallyText: CharSequence = text
    private var shown = 0
    private var isLoading = false

    private val step = object : Runnable {
        override fun run() {
            shown = if (shown >= graduallyText.length) 0 else shown + 1
            text = graduallyText.subSequence(0, shown)
            postDelayed(this, STEP_MS)
        }
    }

    fun startLoading() {
        if (isLoading) return
        isLoading = true
        shown = 0
        post(step)
    }

    fun stopLoading() {
        isLoading = false
        removeCallbacks(step)
        text = graduallyText
    }

    fun setGraduallyText(text: CharSequence) {
        graduallyText = text
        if (!isLoading) this.text = text
    }

    companion object {
        private const val STEP_MS = 120L
    }
}
