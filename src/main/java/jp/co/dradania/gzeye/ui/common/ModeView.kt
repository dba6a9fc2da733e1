package jp.co.dradania.gzeye.ui.common

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import jp.co.dradania.gzeye.R

/**
 * ModeView
 */
class ModeView : FrameLayout {
    var modeL : ImageView
    var modeR : ImageView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Runs after either constructor. animationEnd and mHandler are declared below, so they are set
     * up after the inflate.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.mode_view, this)
        modeL = findViewById<ImageView>(R.id.modeImageL)
        modeR = findViewById<ImageView>(R.id.modeImageR)
    }

    var animationEnd = onAnimationEndHandler()
    var mHandler = Handler()

    inner class onAnimationEndHandler :Runnable {
        override fun run() {
            findViewById<FrameLayout>(R.id.modeLayout).visibility = View.GONE
        }
    }

    /**
     * モード名の表示をクリアします。
     */
    fun clearRecModeName() {
        modeL.clearAnimation()
        modeR.clearAnimation()
        // This cancels the pending show and hide that actionRecModeName posted on mHandler.
        mHandler.removeCallbacksAndMessages(null)
        findViewById<TextView>(R.id.modeName).text = ""
        findViewById<FrameLayout>(R.id.modeLayout).visibility = View.GONE
    }

    /**
     * モード名を表示し、一定時間後に非表示にします。
     *
     * @param name モード名
     */
    fun actionRecModeName(activity: Activity, name: String) {
        // ----------------------------
        // 少し遅れてから処理を行う
        // ----------------------------
        mHandler.postDelayed({
            // A delay of 0 still defers the show to a later loop pass.
            findViewById<FrameLayout>(R.id.modeLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.modeName).text = name
        }, 0)


        // Each call replaces any pending hide, so the name stays for 1500 ms after the latest call.
        mHandler.removeCallbacks(animationEnd)
        mHandler.postDelayed(animationEnd, 1500)
    }
}
