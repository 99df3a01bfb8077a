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
 * to the window root, with the bar centred in it, until hide removes it.
 */
class CustomProgressBar(context: Context) {
    private val mProgressBar : ProgressBar
    private val mLayout : RelativeLayout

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
        mLayout = rl
    }

    fun show () {
        mProgressBar.visibility = View.VISIBLE
    }

    /**
     * The bar is hidden and the added layout leaves the view tree.
     */
    fun hide () {
        mProgressBar.visibility = View.INVISIBLE
        (mLayout.parent as? ViewGroup)?.removeView(mLayout)
    }
}
