/*
 * Draws a translucent dark overlay across a destination rectangle and leaves a clear rectangular
 * window in its middle, with the window's insets chosen from the recording settings. A caller must
 * pass the rectangle to updateDestRect before updateMaskSize can do anything. updateMaskSize picks
 * two divisors from the quality, vibration-reduction and time-lapse settings. setMaskPattern turns
 * the divisors into pixel insets, and makeMask renders the overlay bitmap that is shown in
 * maskView.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import jp.co.dradania.exilimcore.camera.params.MovieQuality
import jp.co.dradania.exilimcore.camera.params.VibrationReduction
import jp.co.dradania.gzeye.R

class GrayMask : ConstraintLayout {

    private var maskTop: View? = null
    private var maskBottom: View? = null
    private var maskLeft: View? = null
    private var maskRight: View? = null
    private var maskView: ImageView? = null
    /**
     * Null until updateDestRect is called. The caller's RectF is kept by reference, so changes the
     * caller makes to it later show up in the next updateMaskSize.
     */
    private var mDestRect: RectF? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.include_gray_mask, this)
        maskTop = findViewById(R.id.maskTop)
        maskBottom = findViewById(R.id.maskBottom)
        maskLeft = findViewById(R.id.maskLeft)
        maskRight = findViewById(R.id.maskRight)
        maskView = findViewById<View>(R.id.maskView) as ImageView
        maskTop = findViewById(R.id.maskTop)
        maskBottom = findViewById(R.id.maskBottom)
        maskLeft = findViewById(R.id.maskLeft)
        maskRight = findViewById(R.id.maskRight)
    }

    /**
     * Used when the view is inflated from XML; it inflates the same layout as the one-argument
     * constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.include_gray_mask, this)
        maskTop = findViewById(R.id.maskTop)
        maskBottom = findViewById(R.id.maskBottom)
        maskLeft = findViewById(R.id.maskLeft)
        maskRight = findViewById(R.id.maskRight)
        maskView = findViewById<View>(R.id.maskView) as ImageView
    }

    /**
     * Only stores the rectangle; the overlay is not redrawn until updateMaskSize is called again.
     */
    fun updateDestRect(inDestRect: RectF) {
        mDestRect = inDestRect
    }

    fun updateMaskSize(
        inMovieQuality: MovieQuality,
        inVibrationReduction: VibrationReduction,
        isTimeLapse: Boolean
    ) {
        // Without a rectangle there is no size to build a bitmap from, so the current overlay is
        // left unchanged.
        if (mDestRect == null) {
            return
        }

        // A square rectangle counts as portrait.
        val isLandScape = mDestRect!!.width() > mDestRect!!.height()

        if (!isTimeLapse) {
            // Any quality or vibration-reduction value not matched here sets no pattern, so
            // maskView keeps its previous bitmap.
            when (inMovieQuality) {
                MovieQuality.STD -> {
                    when (inVibrationReduction) {
                        VibrationReduction.OFF -> setMaskPattern(
                            isLandScape,
                            22.8f,
                            22.8f
                        )
                        VibrationReduction.ON -> setMaskPattern(
                            isLandScape,
                            22.8f,
                            22.8f
                        )
                        VibrationReduction.EXTRA -> setMaskPattern(
                            isLandScape,
                            6.5f,
                            6.6f
                        )
                        else -> {}
                    }
                }

                MovieQuality.FHD -> {
                    when (inVibrationReduction) {
                        VibrationReduction.OFF -> setMaskPattern(
                            isLandScape,
                            91.4f,
                            7.5f
                        )
                        VibrationReduction.ON -> setMaskPattern(
                            isLandScape,
                            91.4f,
                            7.5f
                        )
                        VibrationReduction.EXTRA -> setMaskPattern(
                            isLandScape,
                            8.0f,
                            4.6f
                        )
                        else -> {}
                    }
                }

                else -> {}
            }
        } else {
            // In time-lapse the side divisor is 0, which makes the inset on that axis zero in
            // setMaskPattern.
            setMaskPattern(
                isLandScape,
                0.0f,
                10.4f
            )
        }
    }

    fun setVisible(visible: Boolean) {
        maskView!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The inset on each axis is the rectangle's length on that axis divided by that axis's
     * divisor. Example: landscape 1920x1080 with STD and OFF (22.8, 22.8) gives a 1920/22.8 ≈ 84.2
     * margin and a 1080/22.8 ≈ 47.4 padding, so the window is about 1751x985.
     */
    private fun setMaskPattern(
        isLandScape: Boolean,
        sideRatio: Float,
        verticalRatio: Float,
    ) {
        // sideRatio always divides the longer edge and verticalRatio the shorter one, so the same
        // pair works in either orientation.
        val widthDivisor = if (isLandScape) sideRatio else verticalRatio
        val heightDivisor = if (isLandScape) verticalRatio else sideRatio

        // A divisor of 0 turns a positive length into infinity, which the check below replaces
        // with 0.
        var marginVal =
            (mDestRect!!.width() / widthDivisor)

        // A zero ratio means no mask on that axis
        if (marginVal == Float.POSITIVE_INFINITY) marginVal = 0f.also {
            marginVal = it
        }


        var paddingVal =
            (mDestRect!!.height() / heightDivisor)

        if (paddingVal == Float.POSITIVE_INFINITY) paddingVal = 0f.also {
            paddingVal = it
        }

        // The insets are taken off both sides, which centres the window. For FHD and OFF in
        // landscape 1920x1080, this is 1920 - 2*21.0 ≈ 1878 by 1080 - 2*144 = 792.
        val previewWidth: Float = mDestRect!!.width() - (marginVal * 2)
        val previewHeight: Float = mDestRect!!.height() - (paddingVal * 2)

        // toInt truncates, so the window edges can sit up to a pixel short of the exact values.
        maskView!!.setImageBitmap(
            makeMask(
                marginVal.toInt(),
                paddingVal.toInt(),
                previewWidth.toInt(),
                previewHeight.toInt(),
                mDestRect!!
            )
        )
    }

    /**
     * Builds a full-size bitmap at the rectangle's size, starting with a gray fill and then
     * clearing the rectangle at (x, y) with the given width and height.
     */
    private fun makeMask(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        inDestRect: RectF
    ): Bitmap {

        val bw = inDestRect.width().toInt()
        val bh = inDestRect.height().toInt()

        val paint = Paint()
        val bitmap: Bitmap
        val canvas: Canvas
        paint.isAntiAlias = true
        bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap)
        // Alpha 130 out of 255 makes the black background about half transparent, so the preview
        // still shows through the gray.
        canvas.drawARGB(130, 0, 0, 0)

        // Punch the preview area out of the gray background
        val windowBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val windowCanvas = Canvas(windowBitmap)
        windowCanvas.drawRoundRect(
            RectF(
                x.toFloat(),
                y.toFloat(),
                (x + width).toFloat(),
                (y + height).toFloat()
            ),
            0f,
            0f,
            paint
        )

        // The xfermode is set only after the rectangle is drawn into windowBitmap, so that draw stays a
        // plain opaque fill. DST_OUT then clears the gray wherever windowBitmap is opaque, leaving a
        // transparent window.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        canvas.drawBitmap(windowBitmap, 0f, 0f, paint)
        // windowBitmap is needed only for this one composite, so it is freed right away.
        windowBitmap.let {
            it.recycle()
        }
        // Returned to setMaskPattern, which hands it straight to maskView.
        return bitmap
    }
}
