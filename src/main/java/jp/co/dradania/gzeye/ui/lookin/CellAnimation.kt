/*
 * Shows a looping frame animation in a single image view, using frames from one of five resource
 * arrays that is picked at random each time the view is shown. setVisible(true) calls
 * setAnimationResource, which builds a new AnimationDrawable and starts it. setVisible(false) only
 * stops the current drawable and keeps it. release stops the drawable and drops it. The
 * isAnimationRunning flag records the start and stop calls made here; it is not read back from the
 * drawable.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import java.util.Random

import jp.co.dradania.gzeye.R

class CellAnimation : RelativeLayout {
    private var anim: AnimationDrawable? = null
    private lateinit var mAnimation: ImageView
    private var isAnimationRunning = false

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.cell_animation, this)
        mAnimation = findViewById(R.id.animation)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.cell_animation, this)
        mAnimation = findViewById(R.id.animation)
    }

    /**
     * Throws away any earlier drawable and builds a fresh one, so every call decodes each frame
     * bitmap again and may pick a different animation set.
     */
    private fun setAnimationResource() {

        if (anim != null) {
            anim = null
            mAnimation.setImageDrawable(null)
        }
        anim = AnimationDrawable()
        val faviconImg = resources.obtainTypedArray(setAnimationType())

        // all frames together last 1500 ms
        for (i in 0 until faviconImg.length()) {
            // Integer division spreads 1500 ms over the frames: 7 frames give 214 ms each, so one
            // cycle lasts 1498 ms. An empty array skips the loop, so this never divides by zero.
            val duration = 1500 / faviconImg.length()
            val bitmap = BitmapFactory.decodeResource(
                resources,
                faviconImg.getResourceId(i, R.drawable.creative_animation)
            )
            anim?.addFrame(BitmapDrawable(resources, bitmap), duration)
        }
        anim?.isOneShot = false
        mAnimation.setImageDrawable(anim)
        faviconImg.recycle()

        startAnimation()
    }

    private fun startAnimation() {

        // A drawable that is already running is stopped first, so start() begins playback again.
        anim?.let { anim ->
            if (anim.isRunning) {
                anim.stop()
            }

            anim.setVisible(true, false)
            anim.start()
            isAnimationRunning = true
        }
    }

    private fun stopAnimation() {
        anim?.stop()
        isAnimationRunning = false
    }

    fun setLayoutParam(theWidth: Int, theHeight: Int) {

        val params = RelativeLayout.LayoutParams(theWidth, theHeight)
        mAnimation.setLayoutParams(params)
    }

    private fun setAnimationType(): Int {

        // nextInt(5) returns 0 to 4, so the else branch is not reached.
        return when (Random().nextInt(5)) {
            0 -> R.array.creative_animation
            1 -> R.array.inspire_animation
            2 -> R.array.sonar_animation
            3 -> R.array.timeless_animation
            4 -> R.array.venture_animation
            else -> R.array.creative_animation
        }
    }

    fun setVisible(isVisible: Boolean) {

        mAnimation.visibility = if (isVisible) View.VISIBLE else View.GONE
        if (isVisible) {
            setAnimationResource()
        } else {
            stopAnimation()
        }
    }

    fun isAnimationRunning(): Boolean {

        return isAnimationRunning
    }

    /**
     * Clears the image as well as the drawable, so a later setVisible(true) has to build a new
     * animation.
     */
    fun release() {
        if (anim != null) {
            stopAnimation()
        }
        mAnimation.setImageDrawable(null)
        anim = null
    }
}
