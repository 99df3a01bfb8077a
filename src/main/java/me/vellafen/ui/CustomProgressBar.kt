package me.vellafen.ui

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

/**
 * Context must be an Activity, or the cast throws. Each instance adds its own full-window layout
 * to the window root, with the bar centred in it.
 */
class CustomProgressBar(context: Context) {
    private val mProgressBar : ProgressBar

    init {
        val content = (context as Activity).findViewById<View>(android.R.id.content)
        val rootView = content!!.rootView as ViewGroup
        mProgressBar = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
        mProgressBar.isIndeterminate = true

        val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)

        val rl = RelativeLayout(context).apply {
            gravity = Gravity.CENTER
            addView(mProgressBar)
        }
        rootView.addView(rl, lp)
    }

    fun show () {
        mProgressBar.visibility = View.VISIBLE
    }

    /**
     * Only the bar's visibility changes; the added layout stays in the view tree.
     */
    fun hide () {
        mProgressBar.visibility = View.INVISIBLE
    }
}
