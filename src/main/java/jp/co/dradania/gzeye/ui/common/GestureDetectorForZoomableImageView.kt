/*
 * Combines a GestureDetector and a ScaleGestureDetector over one touch stream and reports pinch,
 * drag and double-tap events to a CustomOnGestureListener. The owner forwards each MotionEvent to
 * onTouchEvent, where the scale detector sees it first, then the gesture detector, and then the
 * down/up handling resets or closes a drag. The callbacks share two flags: isScaling suppresses
 * double-tap and drag reports while a pinch is in progress, and isDragging decides whether a
 * scroll begins or continues a drag.
 */
package jp.co.dradania.gzeye.ui.common

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * ズーム可能なImageViewを扱えるようにしたSimpleOnGestureDetector(pinch-to-zoom機能つき)
 */
class GestureDetectorForZoomableImageView(context: Context, private val listener: CustomOnGestureListener) {

    private val gestureDetector: GestureDetector
    private val scaleGestureDetector: ScaleGestureDetector

    private var isDragging = false

    private var isScaling = false

    init {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

            override fun onDoubleTap(e: MotionEvent?): Boolean {
                if (!isScaling) {
                    listener.onDoubleTap(e!!.x, e.y)
                }
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                if (!isScaling) {
                    // The first scroll of a gesture reports onDragBegin and later ones report
                    // onDrag. The distances are negated because GestureDetector gives the previous
                    // position minus the current one, so the listener gets movement in the
                    // direction of the finger.
                    if (isDragging) {
                        listener.onDrag(-distanceX, -distanceY)
                    } else {
                        isDragging = true
                        listener.onDragBegin(-distanceX, -distanceY)
                    }
                }
                return true
            }
        })
        scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                isScaling = true
                listener.onScaleBegin(detector!!.currentSpan, detector.focusX, detector.focusY)
                return true
            }

            override fun onScale(detector: ScaleGestureDetector?): Boolean {
                listener.onScale(detector!!.currentSpan, detector.focusX, detector.focusY)
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector?) {
                isScaling = false
                listener.onScaleEnd()
            }
        })
        // With long press off, a finger held still and then moved still yields onScroll drag
        // events.
        gestureDetector.setIsLongpressEnabled(false)
    }

    /**
     * onTouch時に呼び出してあげる
     **/
    fun onTouchEvent(event: MotionEvent?): Boolean {
        val isScaled = scaleGestureDetector.onTouchEvent(event)
        val isPressed = gestureDetector.onTouchEvent(event)

        // The reset runs after both detectors. A down event never triggers onScroll, so a new
        // gesture still starts with onDragBegin. Up or cancel closes an open drag exactly once.
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL  -> {
                if (isDragging) {
                    isDragging = false
                    listener.onDragEnd()
                }
            }
        }
        return isScaled || isPressed
    }

    interface CustomOnGestureListener {
        /**
         * ダブルタップされたときに呼ばれる
         *
         * @param x: タップ位置のX座標
         * @param y: タップ位置のY座標
         */
        fun onDoubleTap(x: Float, y: Float)

        /**
         * ピンチ操作中に呼ばれる
         *
         * @param span 2本指の間の距離
         * @param focusX: ピンチの中心のX座標
         * @param focusY: ピンチの中心のY座標
         */
        fun onScale(span : Float, focusX: Float, focusY: Float)
        fun onScaleBegin(span: Float, focusX: Float, focusY: Float)
        fun onScaleEnd()
        fun onDrag(distanceX: Float, distanceY: Float)
        fun onDragBegin(distanceX: Float, distanceY: Float)
        fun onDragEnd()
    }
}
