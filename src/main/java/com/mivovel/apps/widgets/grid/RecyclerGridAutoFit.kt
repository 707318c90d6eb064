package com.mivovel.apps.widgets.grid

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

/**
 * The home screen's app grid; its grid layout manager is set by the screen.
 */
class RecyclerGridAutoFit @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle)
