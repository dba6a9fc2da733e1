/*
 * Displays an image that the user can pan, pinch-zoom, double-tap-zoom and rotate by driving the
 * ImageView matrix from a small state object. ImageViewParams holds the rotation, the scale and
 * the view position of the image center. Gesture callbacks and public calls change the live
 * instance through the private moveTo, scaleTo and rotateTo, which clamp the scale to the zoom
 * limits and keep the image edges covering the view, and reflectInView turns that state into a
 * Matrix. Animated changes set the final state at once and replay interpolated copies from a Timer
 * thread, posting each frame to the UI thread. Work that needs the view size is deferred to the
 * next global layout.
 */
package jp.co.dradania.gzeye.ui.common

import android.content.Context
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.ImageView
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.concurrent.timer

/**
 * Implements the detector's listener so that drag, pinch and double-tap events arrive as the
 * callbacks below; every geometry change goes through imageViewParams and becomes visible only
 * when reflectInView builds a new matrix from it.
 */
class ZoomableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr),
    GestureDetectorForZoomableImageView.CustomOnGestureListener {

    companion object {
        /**
         * Tag for the Log.i calls in rotateTo and scaleTo.
         */
        val TAG: String = ZoomableImageView::class.java.simpleName
    }

    /**
     * ズーム可能かどうか。（trueならばズーム可能、falseならばズーム不可）
     */
    var isZoomable: Boolean = true
        set(_isZoomable) {
            field = _isZoomable
            // Turning zoom off also ends any pinch in progress, because onScale acts only while
            // isScaling is true, and onScaleBegin will not set it again while zooming is off.
            if (!isZoomable) {
                isScaling = false
            }
        }

    /**
     * 表示されているイメージのズーム率が最大になる値。
     */
    var maxZoomLevel: Float = Float.POSITIVE_INFINITY
        /**
         * Infinite by default, so scaleTo never clamps upward until setZoomLevels supplies a
         * limit.
         */
        private set

    /**
     * 表示されているイメージのズーム率が最小になる値。
     */
    var minZoomLevel: Float = Float.MIN_VALUE
        /**
         * Float.MIN_VALUE is the smallest positive float, not the most negative one, so the lower
         * clamp keeps the scale above zero; scaleTo divides by the current scale.
         */
        private set

    /**
     * ダブルタップでズームするズーム率。<br></br>
     * 昇順にソートされている必要がある。<br></br>
     * `[minZoomLevel, maxZoomLevel]`の範囲の値でなくてはならない。
     */
    var doubleTapZoomLevels: FloatArray = floatArrayOf(1.0f, 2.0f)
        /**
         * Holds absolute scales: setZoomLevels multiplies the caller's levels by its base scale
         * before storing them here, and onDoubleTap compares them directly with
         * imageViewParams.scale.
         */
        private set

    /**
     * 親Viewがその方向にスクロール可能ならば`true`、そうでないならば`false`。
     */
    var isParentScrollableHorizontally: Boolean = false
    /**
     * Like the horizontal flag, read only by onDragBegin to decide whether the parent may take
     * over a drag on this axis.
     */
    var isParentScrollableVertically: Boolean = false

    /**
     * タッチイベントを管理するためのクラス。
     */
    private val gestureDetector =
        GestureDetectorForZoomableImageView(context, this)

    /**
     * 現在の画像の表示状態。
     */
    private val imageViewParams = ImageViewParams()

    init {
        // ImageViewのScaleTypeをMatrixとした時のみImageView上のイメージの拡大・回転・平行移動が自由に行えるため、
        // ImageViewのScaleTypeを強制的にMatrixとする 注1)
        // [注1] ScaleTypeがFIT_START, FIT_END, CENTER, CENTER_CROP, CENTER_INSIDEの場合そのScaleTypeの処理が行われてから
        //       このクラスでの拡大・回転・平行移動が行われる。そのためそのScaleTypeの処理をUser側が意識する必要が出てくるため、
        //       このクラスにScaleType.MATRIXで統一させる。
        scaleType = ScaleType.MATRIX
    }

    /**
     * ズームや移動の初期化を行うメソッド
     *
     * @ param drawable 表示する対象のイメージ
     */
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Every new drawable starts again from a cleared matrix and a view-fit zoom; the call
        // comes after super so that drawable already returns the new image.
        setupNewImage()
    }

    //
    // 以下からはViewに表示したImage（imageView）に対しピンチ・ドラッグ、ダブルタップを処理するための処理メソッド等
    //

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // 画像の親コンテナはViewPagerが表示を切り替えないようにするため
        parent?.requestDisallowInterceptTouchEvent(true)
        // Interception is blocked on every event first; onDragBegin may release it again when the
        // image cannot scroll any further along the drag axis.
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * Probes a one-pixel move along the dominant drag axis; moveTo reports true when that move is
     * clamped or the image is no wider than the view, and only then may the parent intercept.
     * Example: view 1080 wide, image 2000 wide, x at 1000: a positive distanceX probes 1001, which
     * clamps to 1000 and returns true. Equal distances on both axes release nothing. The real drag
     * is applied afterwards in every case.
     */
    override fun onDragBegin(distanceX: Float, distanceY: Float) {
        // The probe works on a copy so that only onDrag below changes the live state.
        val tempImageViewParams = ImageViewParams(imageViewParams)
        val absX = Math.abs(distanceX)
        val absY = Math.abs(distanceY)
        val onMoveX = (isParentScrollableHorizontally && absX > absY &&
                moveBy(tempImageViewParams, if (distanceX > 0) 1f else -1f, null))
        val onMoveY = (isParentScrollableVertically && absY > absX &&
                moveBy(tempImageViewParams, null, if (distanceY > 0) 1f else -1f))
        if (onMoveX || onMoveY) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        onDrag(distanceX, distanceY)
    }

    /**
     * ドラッグ時に呼び出される処理。<br></br>
     * [ImageView]の中心が[ImageView]の中心から距離が離れすぎて、真っ暗な背景が目立たないように、
     * ユーザのドラッグを一部無視する。
     *
     * @param distanceX X軸について指が移動した距離。
     * @param distanceY Y軸について指が移動した距離。
     */
    override fun onDrag(distanceX: Float, distanceY: Float) {
        // moveBy adds the distances to the image center and moveTo clamps the result, so a drag
        // past an edge stops with that edge on the view border.
        moveBy(imageViewParams, distanceX, distanceY)
        reflectInView(imageViewParams)
    }

    /**
     * Nothing to finish: each onDrag has already applied its own move.
     */
    override fun onDragEnd() {
    }

    /**
     * ダブルタップ時に呼び出される処理。<br></br>
     * [ImageView]に表示されている画像をズームし、タップされた個所を中心にして画像を表示する。
     *
     * @param x X軸についてのタップされた個所。
     * @param y Y軸についてのタップされた個所。
     */
    override fun onDoubleTap(x: Float, y: Float) {
        // The next level is the first one above the current scale, wrapping to the first level
        // past the top; with the default levels [1, 2], scale 1 goes to 2 and scale 2 goes back to
        // 1. The live state is set to the target at once, and the animation only replays the way
        // there.
        if (isZoomable) {
            // 新しいズームレベルを設定する。
            val newScale = doubleTapZoomLevels.firstOrNull { imageViewParams.scale < it }
                ?: doubleTapZoomLevels.first()
            // 今までのViewの状態を保存しておく
            val startImageViewParams = ImageViewParams(imageViewParams)
            // ズームを設定する。
            scaleTo(imageViewParams, newScale, x, y, true)
            // ズームをアニメーションを使って行う。
            startAnimation(startImageViewParams, imageViewParams, 5, 20)
        }
    }

    /**
     * 2本指同時のタッチ時に呼び出される処理。<br></br>
     * 呼び出された時点で座標は`float`型で扱い、二つの指の間の距離は測定しておく。
     * 次に指が移動されるときに、引数としてズームするために最適な座標値を使いそれに基づいてイメージを表示する。
     *
     * @param span 2本の指の成す長さ
     * @param focusX 2本の指の中心のX座標
     * @param focusY 2本の指の中心のY座標
     */
    override fun onScaleBegin(span: Float, focusX: Float, focusY: Float) {
        // The pinch start is recorded so that onScale always computes from this snapshot instead
        // of multiplying per-event factors.
        if (isZoomable) {
            isScaling = true
            setRestoreParams(span, focusX, focusY)
        }
    }

    /**
     * 2本指のピンチ動作時に呼び出される処理。<br></br>
     * 測定した値に基づいて現在のズーム率を算出し、デバイス座標系に変換して [ImageView] 上にある画像をズーム・移動する。
     *
     * @param span 2本の指の成す長さ
     * @param focusX 2本の指の中心のX座標
     * @param focusY 2本の指の中心のY座標
     */
    override fun onScale(span: Float, focusX: Float, focusY: Float) {
        // Each event rebuilds from the snapshot: a start span of 200 and a current span of 300
        // give a factor of 1.5 about the start focus, then the image shifts by how far the focus
        // has moved. When a clamp changes the result, the snapshot is reset to the clamped state,
        // so reversing the pinch takes effect at once. Because moveTo also reports true whenever
        // the image is narrower or shorter than the view, the snapshot is then renewed on every
        // event.
        if (isZoomable && isScaling) {
            // ズーム率は最後から取った位置からどのぐらい指を動かしたかによって算出される。
            imageViewParams.set(oldImageViewParams)
            // 拡大・縮小・平行移動のそれぞれの処理を行う
            val onScale = scaleBy(imageViewParams, span / oldSpan, oldFocusX, oldFocusY, false)
            val onMove = moveBy(imageViewParams, focusX - oldFocusX, focusY - oldFocusY)
            // ズーム率や位置が制限された場合、現在の状態を基準として保存し直す
            if (onScale || onMove) {
                setRestoreParams(span, focusX, focusY)
            }
            reflectInView(imageViewParams)
        }
    }

    /**
     * Ends the pinch; onScale events after this are ignored until the next onScaleBegin.
     */
    override fun onScaleEnd() {
        isScaling = false
    }

    /**
     * [ImageView] に表示するイメージのズームにおける最小値と最大値と、
     * ダブルタップしたときのズーム率を設定する。
     *
     * @param min 最小ズーム率。
     * @param max 最大ズーム率。
     * @param doubleTap ダブルタップしたときのズーム率。昇順で、[min]と[max]の範囲内でなくてはならない。
     * @param viewFitScale ズーム率の基準を、画像を [View] に合うように表示したときのズーム率とするかどうか。
     * false の場合ズーム率の基準は初期値を1とする。
     */
    fun setZoomLevels(
        min: Float,
        max: Float,
        doubleTap: FloatArray,
        viewFitScale: Boolean = false
    ) {
        // ズームの妥当性についての確認
        if (max < min) {
            throw IllegalArgumentException("minZoomLevel must be less than or equal to maxZoomLevel.")
        }
        // Consecutive pairs must strictly increase, so repeated levels are rejected too; a
        // one-element array has no pairs and passes.
        if ((0 until doubleTap.size - 1).any { doubleTap[it] >= doubleTap[it + 1] }) {
            throw IllegalArgumentException("doubleTap must be sorted.")
        }
        // An empty doubleTap array makes first() throw NoSuchElementException here.
        if (doubleTap.first() < min || max < doubleTap.last()) {
            throw IllegalArgumentException("doubleTap must be between minZoomLevel and maxZoomLevel.")
        }
        // 基準となるズーム率を決定する。viewFitScaleがtrueならば画像をViewに合わせたときのズーム率を、そうでないなら1を基準となるズーム率とする。
        val baseScale = if (viewFitScale) {
            // Only the rotated bounding size is refreshed, so that the fit scale reflects the
            // current angle; the matrix is left as it is.
            reflectInView(imageViewParams, true, true)
            getViewFitScale()
        } else {
            1f
        }
        // ズーム率を設定。
        if (baseScale <= 0) {
            // A base of 0 or less means there is no image or the view has no size yet. The same
            // call is retried once after the next layout.
            runAfterViewSizeDecided {
                setZoomLevels(min, max, doubleTap, viewFitScale)
            }
        } else {
            // Limits are stored as absolute scales: min 0.5 and max 4 with a base of 0.27 become
            // 0.135 and 1.08. The current scale is not re-clamped here; only a later scale change
            // applies the new limits.
            this.minZoomLevel = min * baseScale
            this.maxZoomLevel = max * baseScale
            this.doubleTapZoomLevels = doubleTap.map { scale -> scale * baseScale }.toFloatArray()
        }
    }

    fun resetZoomLevels() {
        // Restores the defaults; the current scale is left unchanged.
        this.minZoomLevel = Float.MIN_VALUE
        this.maxZoomLevel = Float.POSITIVE_INFINITY
        this.doubleTapZoomLevels = floatArrayOf(1f, 2f)
    }

    /**
     * 画像の回転における角度を設定する。
     *
     * @param degree 新しい回転角度（deg）。正の値ならば時計回りに、負の値ならば反時計回りに回転する。
     * @param fixedPoint 回転の中心にする点。nullならばこのViewの中心になる。
     * @param fit 回転に応じて今の画像の表示のズーム率を調節し画面に合うようにするか
     * @param animation アニメーションを行うか
     */
    fun rotateTo(degree: Float, fixedPoint: Point? = null, fit: Boolean = false, animation: Boolean = false) {
        Log.i(TAG, "rotateTo(degree: $degree, fixedPoint: $fixedPoint, fit: $fit, animation: $animation)")
        val pivotX: Float
        val pivotY: Float
        if (fixedPoint == null) { // fixedPointがnullの場合はViewの中心を回転軸とする。
            pivotX = width * 0.5f
            pivotY = height * 0.5f
            // A zero size means layout has not happened yet, so the whole call is repeated with
            // the same arguments after the next layout.
            if (pivotX <= 0f || pivotY <= 0f) {
                runAfterViewSizeDecided {
                    rotateTo(degree, fixedPoint, fit, animation)
                }
                return
            }
        } else {
            pivotX = fixedPoint.x.toFloat()
            pivotY = fixedPoint.y.toFloat()
        }
        // 今の状態を保管しておく
        val startImageViewParams = ImageViewParams(imageViewParams)
        // 回転角の設定
        this.rotateTo(imageViewParams, degree, pivotX, pivotY, !fit)
        // Refreshes the rotated bounding size for the new angle without touching the matrix;
        // getViewFitScale and later moveTo calls read that size.
        reflectInView(imageViewParams, true, true)
        if (fit) {
            // 回転後にViewに合うように表示する
            reflectInView(imageViewParams, true, true)
            // Zooms about the pivot to the scale that fits the rotated bounds and then clamps the
            // position; the zoom limits still apply, so the image may not end up fitting exactly.
            scaleTo(imageViewParams, getViewFitScale(), pivotX, pivotY, true)
        }
        // 表示に適用する
        if (animation) {
            reflectInView(imageViewParams, true, true)
            // The animation frames do not update the rotated size, so the value computed for the
            // final angle stays in place for later moves; imageViewParams already holds the end
            // state.
            startAnimation(startImageViewParams, imageViewParams, 5, 20)
        } else {
            reflectInView(imageViewParams)
        }
    }

    /**
     * 画像の回転における角度を設定する。
     *
     * @param degree 回転角度（deg）。正の値ならば時計回りに、負の値ならば反時計回りに回転する。[ImageViewParams.degree]に加算する
     * @param fixedPoint 回転の中心にする点。nullならばこのViewの中心になる。
     * @param fit 回転に応じて今の画像の表示のズーム率を調節し画面に合うようにするか
     * @param animation アニメーションを行うか
     */
    fun rotateBy(degree: Float, fixedPoint: Point? = null, fit: Boolean = false, animation: Boolean = false) {
        // Adds to the stored angle, which is never reduced, so repeated calls can go past 360;
        // startAnimation takes both angles modulo 360 before interpolating.
        rotateTo(imageViewParams.degree + degree, fixedPoint, fit, animation)
    }

    /**
     * 画像のズーム率を現在のズーム基準と比べて設定する。
     *
     * @param scale 新しいズーム率。viewFitの値によって基準が変化する。
     * @param viewFitScale ズーム率の基準を、画像を [View] に合うように表示したときのズーム率とするかどうか。
     * false の場合ズーム率の基準は1とする。
     * @param fixedPoint ズームの中心にする点。nullならばこのViewの中心になる。
     * @param animation アニメーションを行うかどうか
     */
    fun scaleTo(
        scale: Float,
        viewFitScale: Boolean = false,
        fixedPoint: Point? = null,
        animation: Boolean = false
    ) {
        Log.i(TAG, "scaleTo(scale: $scale, viewFitScale: $viewFitScale, fixedPoint: $fixedPoint, animation: $animation)")
        val baseScale = if (viewFitScale) {
            // The fit base uses the rotated size as last stored; it is not refreshed here.
            getViewFitScale()
        } else {
            1f
        }
        // ズーム率を設定。
        if (baseScale < 0) {
            // The whole call, including the choice of animation, is retried after the next layout.
            runAfterViewSizeDecided { scaleTo(scale, viewFitScale, fixedPoint, animation) }
        } else {
            // With no fixed point the zoom centers on the middle of the view.
            val centerX = fixedPoint?.x?.toFloat() ?: (width * 0.5f)
            val centerY = fixedPoint?.y?.toFloat() ?: (height * 0.5f)
            // 現在のズーム率などを保存しておく
            val startImageViewParams = ImageViewParams(imageViewParams)
            // ズーム率を設定
            scaleTo(imageViewParams, baseScale * scale, centerX, centerY, true)
            // アニメーション有無についての設定
            if (animation) {
                startAnimation(startImageViewParams, imageViewParams, 5, 20)
            } else {
                reflectInView(imageViewParams)
            }
        }
    }

    /**
     * 画像のズーム率を現在のズーム率から設定する。
     *
     * @param scaleFactor 画像に適用するズーム率。1なら変化なし。
     * @param fixedPoint ズームの中心にする点。nullならばこのViewの中心になる。
     * @param animation アニメーションを行うかどうか
     */
    fun scaleBy(scaleFactor: Float, fixedPoint: Point? = null, animation: Boolean = false) {
        // Multiplies the stored absolute scale and passes viewFitScale false, so the product is
        // used as it is.
        scaleTo(imageViewParams.scale * scaleFactor, false, fixedPoint, animation)
    }

    /**
     * 画像のグラフィックスの中心が[ImageView]の中心に一致し、かつ画像が[ImageView]に収まるようズームする。
     *
     * @param animation アニメーションを行うかどうか
     */
    fun scaleToFitView(animation: Boolean = false) {
        // Scale 1 relative to the view-fit base.
        scaleTo(1f, true, null, animation)
    }

    /**
     * 新しい画像を表示するために、表示に必要なパラメータの初期化を行う。
     */
    private fun setupNewImage() {
        // ズームに関連する一時パラメータの初期化
        isScaling = false
        //	パラメータの初期化。その前に進行中であるかもしれないバックグランド処理を終わらせる
        finishAnimation()
        // Clears the matrix left over from the previous image before the new sizes are read.
        imageMatrix = null
        // Viewの設定。表示する可能性があるある画像全てに対しパラメータの設定を行う
        originalImageWidth = drawable?.intrinsicWidth ?: 0
        originalImageHeight = drawable?.intrinsicHeight ?: 0
        // Drawables with no intrinsic size report -1, so both sizes must be positive for a fit.
        // The rotated size starts equal to the original size, and scaleToFitView defers itself if
        // the view is not laid out yet.
        if (originalImageWidth > 0 && originalImageHeight > 0) {
            rotatedImageWidth = originalImageWidth.toFloat()
            rotatedImageHeight = originalImageHeight.toFloat()
            scaleToFitView()
        } else {
            // 画像が無い、またはサイズが不正な場合
            originalImageWidth = 0
            originalImageHeight = 0
            rotatedImageWidth = 0f
            rotatedImageHeight = 0f
        }
    }

    /**
     * このViewにおいてレイアウトが確定するとき、かつその後に集中して走らせたい関数を遅延させて処理する。
     *
     * @param action 実行する内容
     */
    private fun runAfterViewSizeDecided(action: () -> Unit) {
        // Each call adds a one-shot listener that runs the action at the next global layout and
        // then removes itself; a deferred call that still finds no size registers a fresh listener
        // and waits for the following layout.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                action()
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * ユーザの指の座標位置・ズーム率を現在の指の状態から保存するインターフェース
     *
     * @param span 2本の指の成す長さ
     * @param focusX ズーム中心のX座標
     * @param focusY ズーム中心のY座標
     */
    private fun setRestoreParams(span: Float, focusX: Float, focusY: Float) {
        // Copies the values into the existing snapshot object instead of replacing it.
        oldImageViewParams.set(imageViewParams)
        oldSpan = span
        oldFocusX = focusX
        oldFocusY = focusY
    }

    /**
     * 最適な拡大・縮小率を探すメソッドのインターフェース。<br></br>
     * 画像が [View] の外にはみ出ないように回転させたときの横幅（原寸大時）が View の幅と一致、
     * もしくは画像が回転させたときの高さ（原寸大時）がView 自体の高さと一致するような拡大・縮小率の
     * 小さい方を、初期拡大・縮小率とする。
     *
     * @return ビューフィット率。画像が無い場合は0、Viewのサイズが未確定の場合は-1。
     */
    private fun getViewFitScale(): Float {
        // Example: a view of 1080x1920 and a rotated image of 4000x3000 give min(0.27, 0.64) =
        // 0.27, so the whole image fits. A result of 0 (no image) is not negative, so scaleTo does
        // not defer on it.
        return if (rotatedImageWidth <= 0 || rotatedImageHeight <= 0) 0f
        else if (width > 0 && height > 0) {
            // width is an Int divided by a Float, so the ratio keeps its fraction.
            minOf(width / rotatedImageWidth, height / rotatedImageHeight)
        } else {
            -1f
        }
    }

    /**
     * 現在[ImageView]の中で指定された位置情報・回転角度で画像が表示されるようにする。
     *
     * @param imageViewParams 適用するImageViewParamsの値。
     * @param updateRotatedImageSize [rotatedImageWidth], [rotatedImageHeight] の値を更新するかどうか。
     * @param onlyUpdateRotatedImageSize trueならば [android.graphics.Matrix] を更新しない。
     */
    private fun reflectInView(
        imageViewParams: ImageViewParams,
        updateRotatedImageSize: Boolean = true,
        onlyUpdateRotatedImageSize: Boolean = false
    ) {
        // The matrix is built in three steps: rotation about the origin, a uniform scale, then a
        // translation that moves the rotated image center to (x, y).
        val newMatrix = Matrix()
        // rotatedImageWidth, rotatedImageHeightの値を更新する。
        newMatrix.postRotate(imageViewParams.degree)
        val imageRect = RectF(0f, 0f, originalImageWidth.toFloat(), originalImageHeight.toFloat())
        // mapRect gives the axis-aligned bounds of the rotated image: a 4000x3000 image at 90
        // degrees gives 3000x4000, and at 45 degrees about 4950 on each side. The center of these
        // bounds is the rotated image center, which the translation below uses.
        newMatrix.mapRect(imageRect)
        if (updateRotatedImageSize) {
            rotatedImageWidth = imageRect.width()
            rotatedImageHeight = imageRect.height()
        }
        // Matrixを更新しない場合はリターンする。
        if (onlyUpdateRotatedImageSize) {
            return
        }
        // After scaling, that center sits at centerX * scale, so subtracting it and adding x
        // places it exactly at x; x and y are therefore the view coordinates of the image center.
        newMatrix.postScale(imageViewParams.scale, imageViewParams.scale)
        newMatrix.postTranslate(imageViewParams.x - imageRect.centerX() * imageViewParams.scale,
            imageViewParams.y - imageRect.centerY() * imageViewParams.scale)
        imageMatrix = newMatrix
    }

    /**
     * ImageViewでの表示の際に画像を表示する位置情報を指定する。
     *
     * @param imageViewParams 適用するImageViewParamsの値。
     * @param x 変化後の位置座標のX軸の値
     * @param y 変化後の位置座標のY軸の値
     * @return 座標の値を変更したかどうか
     */
    private fun moveTo(
        imageViewParams: ImageViewParams,
        x: Float?,
        y: Float?
    ): Boolean {
        // An axis of width w at scale s spans x ± w*s/2. Each non-null axis follows the same
        // rules: an image no wider than the view is centered, otherwise the center is clamped so
        // that the image covers the view from edge to edge. The result is true whenever a rule
        // fired, including centering an image that was already centered.
        var onMove = false
        // 位置座標値の変更
        if (x != null) {
            val currentViewWidth = width
            val imageWidth = rotatedImageWidth * imageViewParams.scale
            // Example: a view 1080 wide and an image 2000 wide allow x from 80 to 1000; x 1200
            // becomes 1000 and reports true, while x 500 is kept and reports false.
            imageViewParams.x = when {
                imageWidth <= currentViewWidth -> {
                    onMove = true
                    0.5f * currentViewWidth
                }

                // The left edge would fall inside the view, so the center is pulled back until the
                // left edge lies on 0.
                imageWidth * 0.5f < x -> {
                    onMove = true
                    imageWidth * 0.5f
                }

                // The right edge would fall inside the view, so it is placed on the view width.
                x < currentViewWidth - imageWidth * 0.5f -> {
                    onMove = true
                    currentViewWidth - imageWidth * 0.5f
                }

                else -> {
                    x
                }
            }
        }
        // The same rules as above, applied to the vertical axis with the view height.
        if (y != null) {
            val currentViewHeight = height
            val imageHeight = rotatedImageHeight * imageViewParams.scale
            imageViewParams.y = when {
                imageHeight <= currentViewHeight -> {
                    onMove = true
                    0.5f * currentViewHeight
                }

                imageHeight * 0.5f < y -> {
                    onMove = true
                    imageHeight * 0.5f
                }

                y < currentViewHeight - imageHeight * 0.5f -> {
                    onMove = true
                    currentViewHeight - imageHeight * 0.5f
                }

                else -> {
                    y
                }
            }
        }
        return onMove
    }

    /**
     * ImageViewでの表示の際に画像を表示する位置情報を指定する。<br></br>
     * [x]，[y] と現在の位置座標をそれぞれ足した値を位置座標の値とする。
     *
     * @param imageViewParams 適用するImageViewParamsの値。
     * @param x X軸についての加算値
     * @param y Y軸についての加算値
     * @return 座標の値を変更したかどうか
     */
    private fun moveBy(imageViewParams: ImageViewParams, x: Float?, y: Float?): Boolean {
        // A null distance leaves that axis untouched; moveTo receives the absolute target
        // position.
        return moveTo(imageViewParams, x?.plus(imageViewParams.x), y?.plus(imageViewParams.y))
    }

    /**
     * 画像の倍率を指定する。<br></br>
     * [scale] にスケーリング中心座標の移動アニメーションをかける場合、
     * このメソッドを呼び出す前に [imageViewParams.x][ImageViewParams.x],
     * [imageViewParams.y][ImageViewParams.y] を更新しておく。
     * 倍率を下げる際にはImageViewの外に出る部分が大きくならないよう制限がかかる。
     *
     * @param imageViewParams 適用するImageViewParamsの値。
     * @param scale 拡大・縮小率
     * @param x 拡大・縮小中心のX座標
     * @param y 拡大・縮小中心のY座標
     * @param checkPosition 指定された値によるスケーリングの変化が位置情報に与える影響を検知するかどうか
     * @return 拡大・縮小率を変更したかどうか。
     */
    private fun scaleTo(
        imageViewParams: ImageViewParams,
        scale: Float,
        x: Float,
        y: Float,
        checkPosition: Boolean
    ): Boolean {
        var onScale = false
        // 拡大・縮小率を設定。
        val newScale: Float = if (scale < minZoomLevel) {
            onScale = true
            minZoomLevel
        } else if (maxZoomLevel < scale) {
            onScale = true
            maxZoomLevel
        } else {
            scale
        }
        // 位置座標の設定
        imageViewParams.x = x + (imageViewParams.x - x) * newScale / imageViewParams.scale
        imageViewParams.y = y + (imageViewParams.y - y) * newScale / imageViewParams.scale
        // Assigned only after both coordinates are updated, because those lines divide by the old
        // scale.
        imageViewParams.scale = newScale
        // 位置座標の移動。必要ならば。
        val onMove = checkPosition && moveTo(
            imageViewParams,
            imageViewParams.x,
            imageViewParams.y
        )
        // True when either the scale or the position was clamped; onScale uses this to reset its
        // snapshot.
        return onScale || onMove
    }

    /**
     * 画像の拡大・縮小率を設定する。<br></br>
     * このメソッドを呼び出す前に [imageViewParams.x][ImageViewParams.x],
     * [imageViewParams.y][ImageViewParams.y] を更新しておく。
     * 倍率を下げる際にはImageViewの外に出る部分が大きくならないよう制限がかかる。
     *
     * @param imageViewParams 適用するImageViewParamsの値。
     * @param scaleFactor 拡大・縮小率の変化率。1なら変化なし。
     * @param x 拡大・縮小中心のX座標
     * @param y 拡大・縮小中心のY座標
     * @param checkPosition 指定された値によるスケーリングの変化が位置情報に与える影響を検知するかどうか
     * @return 拡大・縮小率を変更したかどうか。
     */
    private fun scaleBy(
        imageViewParams: ImageViewParams,
        scaleFactor: Float,
        x: Float,
        y: Float,
        checkPosition: Boolean
    ): Boolean {
        // scaleFactor multiplies the current stored scale, and the limits are applied to the
        // product.
        return scaleTo(imageViewParams, imageViewParams.scale * scaleFactor, x, y, checkPosition)
    }

    /**
     * 画像の回転における角度を設定する。<br></br>
     * このメソッドを呼び出す前に [imageViewParams.x][ImageViewParams.x],
     * [imageViewParams.y][ImageViewParams.y] を更新しておく。
     *
     * @param imageViewParams 適用するImageViewParamsの値。
     * @param degree 新しい回転角度（deg）。正の値ならば時計回りに、負の値ならば反時計回りに回転する。
     * @param x 回転軸
     * @param y 回転軸
     * @param checkPosition この変化が位置情報に与える影響を検知するかどうか
     */
    private fun rotateTo(
        imageViewParams: ImageViewParams, degree: Float,
        x: Float, y: Float, checkPosition: Boolean
    ): Boolean {
        (degree % 360).compareTo(0f)
        // 回転軸を中心に、画像の中心座標を回転角の差分だけ回転させる
        val sin = Math.sin(Math.toRadians(degree.toDouble() - imageViewParams.degree))
        // The center is rotated about the pivot by the difference between the new and the stored
        // angle. Example: center (100, 0), pivot (0, 0) and 90 degrees more give sin 1 and cos 0,
        // so the center moves to (0, 100), which is clockwise in view coordinates where y grows
        // downward.
        val cos = Math.cos(Math.toRadians(degree.toDouble() - imageViewParams.degree))
        val moveX = (imageViewParams.x - x).toDouble()
        val moveY = (imageViewParams.y - y).toDouble()
        imageViewParams.x = imageViewParams.x + (cos * moveX - sin * moveY - moveX).toFloat()
        imageViewParams.y = imageViewParams.y + (sin * moveX + cos * moveY - moveY).toFloat()
        // Stored as given, without reduction modulo 360.
        imageViewParams.degree = degree
        // 位置座標の移動は必要ならばする。
        return checkPosition && moveTo(imageViewParams, imageViewParams.x, imageViewParams.y)
    }

    /**
     * 画像の回転における角度を設定する。<br></br>
     * このメソッドを呼び出す前に [imageViewParams.x][ImageViewParams.x],
     * [imageViewParams.y][ImageViewParams.y] を更新しておく。
     *
     * @param imageViewParams 適用するImageViewParamsの値。
     * @param degree 回転角度（deg）。正の値ならば時計回りに、負の値ならば反時計回りに回転する。[ImageViewParams.degree]に加算する
     * @param x 回転軸
     * @param y 回転軸
     * @param checkPosition この変化が位置情報に与える影響を検知するかどうか
     */
    private fun rotateBy(
        imageViewParams: ImageViewParams,
        degree: Float,
        x: Float,
        y: Float,
        checkPosition: Boolean
    ): Boolean {
        // Adds to the stored angle and rotates the center by exactly that amount.
        return rotateTo(imageViewParams, imageViewParams.degree + degree, x, y, checkPosition)
    }

    /**
     * アニメーションを開始する。<br></br>
     * すでにアニメーションが実行されている場合、それを止めてから開始する。
     *
     * @param startImageViewParams アニメーション開始時のImageViewParams。
     * @param endImageViewParams アニメーション終了時のImageViewParams。
     * @param numOfFrames アニメーション時間（frame単位）。
     * @param interval アニメーション更新間隔。長いほど粗い。
     */
    private fun startAnimation(
        startImageViewParams: ImageViewParams,
        endImageViewParams: ImageViewParams,
        numOfFrames: Long,
        interval: Long
    ) {
        // アニメーションの終了
        timer?.cancel()
        // 前準備をする。
        var frame = numOfFrames
        // The copies keep the angle normalization below from altering the caller's states,
        // including the live imageViewParams passed in as the end state.
        val firstImageViewParams = ImageViewParams(startImageViewParams)
        val lastImageViewParams = ImageViewParams(endImageViewParams)
        // 回転角を0~360の範囲に調整し、回転量が180度以内になるようにする
        firstImageViewParams.degree %= 360f
        // Kotlin % keeps the sign of the dividend, so -90 % 360 is -90 and needs 360 added to land
        // in [0, 360).
        if (firstImageViewParams.degree < 0) {
            firstImageViewParams.degree += 360f
        }
        lastImageViewParams.degree %= 360f
        if (lastImageViewParams.degree < 0) {
            lastImageViewParams.degree += 360f
        }
        // Adding 360 to the smaller side makes the interpolation take the short way round.
        // Example: 350 to 10 gives -340, so the end becomes 370 and the animation turns 20
        // degrees; 10 to 350 gives 340, so the start becomes 370. A difference of exactly 180 is
        // left as it is, while -180 is changed.
        val degree = lastImageViewParams.degree - firstImageViewParams.degree
        if (degree > 180) {
            firstImageViewParams.degree += 360f
        } else if (degree <= -180) {
            lastImageViewParams.degree += 360f
        }
        // A new Timer for each animation; its identity is what the posted frames check against.
        val newTimer = Timer()
        timer = newTimer
        // Runs on the timer thread at once and then every interval milliseconds. frame is
        // decremented before use, so with 5 frames the weights on the end state run from 1/5 to
        // 5/5, and the last tick, about 80 ms after the first with interval 20, shows exactly the
        // end state.
        newTimer.schedule(0, interval) {
            frame--
            val isLastFrame = frame <= 0
            // アニメーションが終了したら、アニメーションに関する処理をすべて終了させる。
            if (isLastFrame) {
                // Cancelling stops further ticks; the current tick still builds and posts its
                // frame.
                newTimer.cancel()
            }
            // A linear blend of the two states weighted by remaining and elapsed frames. Example:
            // frame 4 of 5 gives (start * 4 + end * 1) / 5.
            val newImageViewParams = ImageViewParams(
                (firstImageViewParams.degree * frame
                    + lastImageViewParams.degree * (numOfFrames - frame)) / numOfFrames,
                (firstImageViewParams.scale * frame
                    + lastImageViewParams.scale * (numOfFrames - frame)) / numOfFrames,
                (firstImageViewParams.x * frame
                    + lastImageViewParams.x * (numOfFrames - frame)) / numOfFrames,
                (firstImageViewParams.y * frame
                    + lastImageViewParams.y * (numOfFrames - frame)) / numOfFrames
            )
            // Viewの更新はメインスレッドで行う。
            post {
                // A frame posted by a timer that has since been cancelled or replaced is dropped,
                // so a stale frame cannot overwrite a newer matrix.
                if (timer === newTimer) {
                    reflectInView(newImageViewParams, updateRotatedImageSize = false, onlyUpdateRotatedImageSize = false)
                    if (isLastFrame) {
                        // Cleared only when the final frame is shown, so timer stays non-null for
                        // the whole run.
                        timer = null
                    }
                }
            }
        }
    }

    /**
     * アニメーションを終了する。アニメーションが走っていないときは何もしない。
     */
    internal fun finishAnimation() {
        // Frames already posted are dropped by the identity check in startAnimation, since timer
        // no longer matches.
        timer?.cancel()
        timer = null
    }

    /**
     * Pinch snapshot fields, written only by setRestoreParams: the finger span, the focus and the
     * image state at that moment.
     */
    private var oldSpan: Float = 1f
    private var oldFocusX: Float = 0f
    private var oldFocusY: Float = 0f
    private val oldImageViewParams = ImageViewParams()

    /**
     * ピンチ操作によるズーム中ならば`true`、そうでないならば`false`。
     */
    private var isScaling = false

    /**
     * アニメーションを制御するためのタイマー。
     */
    private var timer: Timer? = null
    /**
     * Intrinsic drawable size, or 0 when there is no usable image.
     */
    private var originalImageWidth = 0
    private var originalImageHeight = 0
    /**
     * Axis-aligned bounds of the image at the current angle and scale 1, refreshed by
     * reflectInView when updateRotatedImageSize is true; moveTo multiplies them by the scale and
     * getViewFitScale divides the view size by them.
     */
    private var rotatedImageWidth = 0f
    private var rotatedImageHeight = 0f

    /**
     * Viewの表示に関するパラメータ（回転角・倍率・位置）を保持するクラス。
     */
    internal class ImageViewParams(var degree: Float = 0f, var scale: Float = 1f, var x: Float = 0f, var y: Float = 0f) {
        /**
         * Copy constructor used for snapshots, so later changes to the source do not affect them.
         */
        constructor(src: ImageViewParams) : this(src.degree, src.scale, src.x, src.y)

        /**
         * Overwrites all four fields in place.
         */
        operator fun set(degree: Float, scale: Float, x: Float, y: Float) {
            this.degree = degree
            this.scale = scale
            this.x = x
            this.y = y
        }

        /**
         * Copies another instance's values into this one without sharing the object.
         */
        fun set(src: ImageViewParams) {
            set(src.degree, src.scale, src.x, src.y)
        }
    }
}
