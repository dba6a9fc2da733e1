/*
 * Draws a half-opaque black overlay the size of a destination rectangle, with a clear rectangular
 * window in the middle sized from recording settings. updateDestRect must run first, because
 * updateMaskSize does nothing while the rectangle is unset, and setMaskPattern and makeMask read
 * it directly. updateMaskSize picks divisors from movie quality, vibration reduction and
 * time-lapse; setMaskPattern turns them into border thicknesses; makeMask renders the bitmap
 * placed in maskView.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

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
     * This is null until updateDestRect is called, and calling setMaskPattern before then throws
     * on the !! access.
     */
    private var mDestRect: RectF? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.include_gray_mask, this)
        maskTop = findViewById(R.id.maskTop)
        maskBottom = findViewById(R.id.maskBottom)
        maskLeft = findViewById(R.id.maskLeft)
        maskRight = findViewById(R.id.maskRight)
        maskView = findViewById(R.id.maskView) as ImageView

        maskTop = findViewById(R.id.maskTop)
        maskBottom = findViewById(R.id.maskBottom)
        maskLeft = findViewById(R.id.maskLeft)
        maskRight = findViewById(R.id.maskRight)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.include_gray_mask, this)
        maskTop = findViewById(R.id.maskTop)
        maskBottom = findViewById(R.id.maskBottom)
        maskLeft = findViewById(R.id.maskLeft)
        maskRight = findViewById(R.id.maskRight)
        maskView = findViewById(R.id.maskView) as ImageView
    }

    fun updateDestRect(inDestRect: RectF) {

        this.mDestRect = inDestRect
    }

    fun updateMaskSize(
            inMovieQuality: MovieQuality,
            inVibrationReduction: VibrationReduction,
            isTimeLapse: Boolean) {

        if (mDestRect == null) {
            return
        }

        val isLandScape = mDestRect!!.width() > mDestRect!!.height()
        if (!isTimeLapse) {
            if (inMovieQuality == MovieQuality.STD) {
                // Vibration-reduction values without a branch here, and qualities other than STD
                // and FHD, leave the current mask bitmap unchanged.
                when (inVibrationReduction) {
                    VibrationReduction.OFF -> setMaskPattern(isLandScape, 22.8f, 22.8f)
                    VibrationReduction.ON -> setMaskPattern(isLandScape, 22.8f, 22.8f)
                    VibrationReduction.EXTRA -> setMaskPattern(isLandScape, 6.5f, 6.6f)
                    else -> {
                    }
                }
            } else if (inMovieQuality == MovieQuality.FHD) {
                when (inVibrationReduction) {
                    // For example, landscape 1920x1080 gives side borders of 1920/91.4 ≈ 21 px and
                    // top and bottom borders of 1080/7.5 = 144 px, which leaves a window of about
                    // 1877x792.
                    VibrationReduction.OFF -> setMaskPattern(isLandScape, 91.4f, 7.5f)
                    VibrationReduction.ON -> setMaskPattern(isLandScape, 91.4f, 7.5f)
                    VibrationReduction.EXTRA -> setMaskPattern(isLandScape, 8.0f, 4.6f)
                    else -> {
                    }
                }
            }
        } else {
            // A side divisor of 0 gives infinity in setMaskPattern, which becomes a zero border,
            // so time-lapse masks only the two bands along the longer edges.
            setMaskPattern(isLandScape, 0.0f, 10.4f)
        }
    }

    fun setVisible(visible: Boolean) {
        when (visible) {
            true -> maskView!!.visibility = View.VISIBLE
            false -> maskView!!.visibility = View.GONE
        }
    }

    fun setMaskPattern(isLandScape: Boolean, sideRatio: Float, verticalRatio: Float) {
        // In portrait the divisors swap, so sideRatio always divides the longer dimension and
        // verticalRatio the shorter one.
        var width = mDestRect!!.width() / if (isLandScape) sideRatio else verticalRatio
        var height = mDestRect!!.height() / if (isLandScape) verticalRatio else sideRatio
        // 比率0で割った場合はマスクなしとする
        width = if (width == Float.POSITIVE_INFINITY) 0f else width
        height = if (height == Float.POSITIVE_INFINITY) 0f else height
        // The window is what remains after removing one border from each side, and all four values
        // are truncated to Int when passed on.
        val innerWidth = mDestRect!!.width() - width * 2
        val innerHeight = mDestRect!!.height() - height * 2
        maskView!!.setImageBitmap(makeMask(width.toInt(), height.toInt(), innerWidth.toInt(), innerHeight.toInt(), mDestRect!!))
    }

    /**
     * ビットマスクを生成する。
     * @param x 生成するビットマスクの描画X原点
     * @param y 生成するビットマスクの描画Y原点
     * @param width ビットマスクの幅
     * @param height ビットマスクの高さ
     * @return 黒メッシュ
     */
    fun makeMask(x: Int, y: Int, width: Int, height: Int, inDestRect: RectF): Bitmap {
        // Both bitmaps match the destination size truncated to whole pixels, and
        // Bitmap.createBitmap throws if either dimension is zero.
        val w = inDestRect.width().toInt()
        val h = inDestRect.height().toInt()
        val paint = Paint()
        paint.isAntiAlias = true

        // 黒メッシュのベースを生成。
        val baseBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // 取り抜くビットマスクを生成。中央はくり抜かれる。
        val maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // 黒メッシュのベースのCanvas.
        val baseCanvas = Canvas(baseBitmap)
        // 取り抜くビットマスクのCanvas。
        val maskCanvas = Canvas(maskBitmap)
        // Alpha 0x82 is 130 of 255, so the base is roughly half-opaque black.
        baseCanvas.drawARGB(0x82, 0x00, 0x00, 0x00)
        val rect = RectF(x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat())
        val rx = 0f
        val ry = 0f
        // No xfermode is set yet, so the default opaque paint fills the window area of the mask.
        maskCanvas.drawRoundRect(rect, rx, ry, paint)
        // DST_OUT erases base pixels wherever the mask is opaque, which leaves the window fully
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        baseCanvas.drawBitmap(maskBitmap, 0f, 0f, paint) // くり抜かれたビットマップを描画
        // リソースを解放。
        maskBitmap.recycle()
        return baseBitmap
    }
}
