package com.mivovel.apps.helper

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Shows every character of a password field as a dot, the last one typed included.
 */
class HiddenPassTransformationMethod : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View?): CharSequence = HiddenCharSequence(source)

    private class HiddenCharSequence(private val source: CharSequence) : CharSequence {
        override val length: Int
            get() = source.length

        override fun get(index: Int): Char = '\u2022'

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
                HiddenCharSequence(source.subSequence(startIndex, endIndex))

        override fun toString(): String = String(CharArray(length) { '\u2022' })
    }
}
