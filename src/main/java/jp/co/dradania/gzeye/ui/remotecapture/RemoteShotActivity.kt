/*
 * Drives a remote-capture screen where the user swipes between recording modes and presses a
 * shutter to control the camera. The recModeItem array is the single source of page order: the
 * pager creates one RemoteShotFragment per entry, and each fragment lays itself out from the entry
 * at its own index. When a swipe settles on a new page, the page dots and mode label update at
 * once, but changeRecMode only runs after a delay, counted in pendingRecModeChanges. While that
 * count is nonzero, swipe-up exit and controller UI updates are ignored. Controller updates enter
 * through updateEachUI and go to the current fragment. A shutter tap passes from
 * TouchPointControlledListener to the fragment's onClick and then to onTouchShutterListener, which
 * vibrates and calls the matching touched* action.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.hardware.SensorEvent
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import java.util.ArrayList

import jp.co.dradania.exilimcore.camera.RemoteCaptureManager
import jp.co.dradania.exilimcore.camera.RemoteCaptureUIController
import jp.co.dradania.exilimcore.camera.params.CamMode
import jp.co.dradania.exilimcore.camera.params.DramaticSlowTiming
import jp.co.dradania.exilimcore.camera.params.RecMode
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.preferences.CamPreferences
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.CameraLostReceiver
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.common.ModeView
import jp.co.dradania.gzeye.ui.common.extensions.notPressTwice

class RemoteShotActivity : RemoteCaptureBaseActivity() {

    /**
     * Holds the Vibrator started by vibrateStart so that vibrateStop can cancel its repeating
     * pattern; null means no repeating vibration is tracked.
     */
    private var vibrator: Vibrator? = null
    /**
     * Patterns are passed to Vibrator.vibrate(pattern, repeat) and read as alternating wait and
     * buzz times in milliseconds, so {0, 500} buzzes for 500 ms at once.
     */
    private val ptn1 = longArrayOf(0, 500)
    private val ptn2 = longArrayOf(0, 500)
    // Pre REC開始のバイブ パターン
    private val ptn3 = longArrayOf(0, 200, 200, 200)
    /**
     * A single 1500 ms buzz, played whenever the slow button is touched in DRAMATIC_SLOW mode.
     */
    private val ptn4 = longArrayOf(0, 1500)
    /**
     * Played with repeat index 0, so it waits 3000 ms, buzzes 200 ms, waits 3000 ms, buzzes 200
     * ms, and loops until cancelled; it signals that a recording is in progress.
     */
    private val ptn5 = longArrayOf(3000, 200, 3000, 200)
    val ptn6 = longArrayOf(0, 500, 500, 500, 500)
    /**
     * The fragment's onClick handles a tap only while this is 0.
     */
    var isScrollStateChanged = 0
    /**
     * Counts mode changes that are posted but not yet run. Example: two quick page settles raise
     * it to 2, and the shutter is re-enabled only when the second runnable brings it back to 0.
     */
    var pendingRecModeChanges = 0

    /**
     * Set just before the activity finishes through a swipe up. It tells onPause to skip the
     * disconnect-and-return teardown, and the fragments then ignore taps.
     */
    var isSwipeTop = false
    var viewPager: RemoteShotViewPager? = null

    val handler = Handler()

    var isScrollStateSetting = false

    /**
     * Updated by MODE_CHANGE controller updates; while false, a swipe up does not leave the
     * screen.
     */
    private var isChangeMode = true

    /**
     * Supplies one page per recModeItem entry, passing only the page index, and remembers which
     * fragment the pager last made primary.
     */
    class RemoteShotPagerAdapter(fm: FragmentManager, private val count: Int) : FragmentPagerAdapter(fm) {

        override fun getItem(page: Int): Fragment {
            return RemoteShotFragment.newInstance(page)
        }

        /**
         * Read by getFragment(false). It stays null until the pager has called setPrimaryItem, and
         * the safe cast also leaves it null for any object that is not a RemoteShotFragment.
         */
        var currentFragment: RemoteShotFragment? = null
            private set

        override fun getCount(): Int {
            return count
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            this.currentFragment = obj as? RemoteShotFragment
            super.setPrimaryItem(container, position, obj)
        }
    }

    /**
     * The index of each entry is its page index. PREMIUM_AUTO_PRO appears twice and is told apart
     * only by camMode. The last field is the vibration pattern played when the shutter is pressed
     * on that page.
     */
    val recModeItem = arrayOf(
            RemoteShotItem(CamMode.STILL, RecMode.TIME_LAPSE, "TIME LAPSE", R.string.time_lapse, ptn2),
            RemoteShotItem(CamMode.MOVIE, RecMode.DRAMATIC_SLOW, "DRAMATIC SLOW MOTION", R.string.dramatic_slow_motion, ptn2),
            RemoteShotItem(CamMode.MOVIE, RecMode.PREMIUM_AUTO_PRO, "MOVIE", R.string.movie, ptn2),
            RemoteShotItem(CamMode.STILL, RecMode.PREMIUM_AE, "PHOTO", R.string.photo, ptn1),
            RemoteShotItem(CamMode.STILL, RecMode.PREMIUM_AUTO_PRO, "PREMIUM AUTO PRO PHOTO", R.string.premium_auto_pro_photo, ptn1),
            RemoteShotItem(CamMode.STILL, RecMode.PREMIUM_AE_MULTI, "HIGH SPEED CS", R.string.high_speed_cs, ptn1),
            RemoteShotItem(CamMode.STILL, RecMode.PAST_CONT, "PRERECORD\n（STILL IMAGE）", R.string.prerecord, ptn3))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_shot)
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_02)

        //カメラからの切断情報受信時の処理（親クラス）
        cameraLostReceiver = CameraLostReceiver(this)

        //カメラ関連で使うViewを取得
        waitMessage = findViewById<View>(R.id.waitMessage) as TextView
        waitMessageView = findViewById(R.id.waitMessageView)
        recordingMovieImage = findViewById<View>(R.id.unRecThrough) as ImageView
        mLoadingAnimationFrames = findViewById<View>(R.id.loadingAnimation) as ImageView

        // Loading Animationを読込む
        mLoadingAnimationFrames!!.setImageResource(R.drawable.loading_animation)
        mLoadingAnimationFrames!!.visibility = View.GONE
        mLoadingAnimation = mLoadingAnimationFrames?.drawable as AnimationDrawable

        (findViewById<View>(R.id.pager) as RemoteShotViewPager).also { pager ->
            viewPager = pager
            // The page count comes from recModeItem.size, so every pager index is a valid index
            // into recModeItem.
            pager.adapter = RemoteShotPagerAdapter(supportFragmentManager, recModeItem.size)
            // Keeps up to three pages on each side of the current one alive, so their fragments
            // keep their views while the user swipes nearby.
            pager.offscreenPageLimit = 3
            pager.isSwipe(true)
            // Selects the starting page that matches the manager's current mode. For
            // PREMIUM_AUTO_PRO, isMovieSelected decides between the entries: true gives index 2
            // (MOVIE) and false gives index 4. If no entry matches, the pager stays on page 0.
            recModeItem.forEach {
                Log.d(TAG, "it.camMode=${it.camMode}")
                if(it.recMode == remoteCaptureManager!!.recMode) {
                    if(it.recMode == RecMode.PREMIUM_AUTO_PRO) {
                        if(remoteCaptureManager!!.isMovieSelected && it.camMode == CamMode.MOVIE) {
                            initViewPager(recModeItem.indexOf(it))
                        } else if(!remoteCaptureManager!!.isMovieSelected && it.camMode == CamMode.STILL) {
                            initViewPager(recModeItem.indexOf(it))
                        }
                    } else {
                        initViewPager(recModeItem.indexOf(it))
                    }

                }
            }
        }
        // Runs after the initial page is chosen, because the dot setup marks the pager's current
        // item as the active dot.
        setupPageDots(viewPager!!)
    }

    /**
     * Child views get every event first. The returned value is the gesture detector's result, not
     * the one from super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        super.dispatchTouchEvent(ev)
        return gestureDetector!!.onTouchEvent(ev)
    }

    /**
     * Returns captureTime to the caller and closes upward. It does nothing while a mode change is
     * still pending or while mode changes are disabled.
     */
    override fun onSwipeTop() {
        if(pendingRecModeChanges != 0) return
        if(!isChangeMode) return

        isSwipeTop = true

        val intent = Intent()
        intent.putExtra("EXTRA_CAPTURE_TIME", captureTime)

        setResult(RESULT_OK, intent)
        finish()

        // Called after finish so the upward slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.in_up, R.anim.out_up)
    }

    /**
     * Uses getFragment(false) so that no fragment is created here. If none is primary yet, a
     * listed update is posted again after 100 ms with the same arguments, and this repeats until a
     * fragment exists. If a fragment exists but a mode change is pending, the update is dropped,
     * not retried.
     */
    override fun updateEachUI(uiType: RemoteCaptureUIController.UIType, visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {
        val fragment = getFragment(false)
        if(fragment != null) {
            if(pendingRecModeChanges != 0) return
            when(uiType) {
                RemoteCaptureUIController.UIType.PAST -> fragment.updatePast(visibility, enabled, stringValue, intValue)
                RemoteCaptureUIController.UIType.SHUTTER -> fragment.updateShutter(visibility, enabled, stringValue, intValue)
                RemoteCaptureUIController.UIType.SLOW -> fragment.updateSlowButton(visibility, enabled, stringValue, intValue)
                RemoteCaptureUIController.UIType.WAIT_MESSAGE -> updateWaitMessage(visibility, enabled, stringValue)
                RemoteCaptureUIController.UIType.COUNTDOWN -> updateCountdown(visibility, intValue)
                // The controller's enabled flag for REC_MODE turns page swiping on or off.
                RemoteCaptureUIController.UIType.REC_MODE -> viewPager!!.isSwipe(enabled)
                RemoteCaptureUIController.UIType.MODE_CHANGE -> isChangeMode = enabled
                else -> {}
            }
        } else {
            when(uiType) {
                RemoteCaptureUIController.UIType.PAST,
                RemoteCaptureUIController.UIType.SHUTTER,
                RemoteCaptureUIController.UIType.SLOW,
                RemoteCaptureUIController.UIType.WAIT_MESSAGE,
                RemoteCaptureUIController.UIType.COUNTDOWN,
                RemoteCaptureUIController.UIType.REC_MODE,
                RemoteCaptureUIController.UIType.MODE_CHANGE -> {
                    HandlerUtil.postOnMainLooper(Runnable {
                        updateEachUI(uiType, visibility, enabled, stringValue, intValue)
                    }, 100L)
                }
                else -> {}
            }
        }
    }

    /**
     * Stops vibration and the recording timer first. A turned-off screen forces a disconnect.
     * Unless the screen is being left by a swipe up, it ends any movie recording through the
     * shutter, ends live view, and, when a disconnect is needed, stops remote capture and look-in
     * before returning to MainActivity.
     */
    override fun onPause() {
        vibrateStop()
        stopRecTimer()

        if (app!!.isScreenOff()) {
            needDisconnect = true
        }

        if (!isSwipeTop) {

            remoteCaptureManager?.also {
                it.setNeedDisconnect(true)

                //動画撮影中の場合は動画を終了する
                if (it.isInRecMovie)
                    // The movie is stopped before endLive below, so the shutter command is issued
                    // while the live connection is still open.
                    it.actionShutter()

                //Live通信を終了させる
                it.endLive()
            }

            //リモートキャプチャー終了
            if (needDisconnect && cameraManager != null) {

                cameraManager!!.run {
                    stopRemoteCapture()
                    // LookInのPauseをさせる
                    stopLookIn(false)
                    clearLookInManager()
                }
            }

            // The CLEAR_TOP and SINGLE_TOP flags reuse an existing MainActivity and remove the
            // activities above it, instead of stacking a new one.
            startMainActivity()

            finish()
        }

        super.onPause()
    }

    override fun onDestroy() {
        vibrateStop()
        stopRecTimer()
        super.onDestroy()
    }

    override fun onTimeLapseCancel() {
        super.onTimeLapseCancel()

        // Swiping is turned back on once a time-lapse is cancelled.
        viewPager!!.isSwipe(true)
    }

    /**
     * Chooses the action and the vibration by button. On the slow/past button, DRAMATIC_SLOW
     * always plays ptn4, while PAST_CONT plays the current page's pattern. On the shutter,
     * TIME_LAPSE plays nothing, a movie being recorded plays ptn3, and any other case plays the
     * current page's pattern. touchedShutter runs in every shutter case.
     */
    private fun onTouchShutterListener(button:View) {
        val vibrator = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        val selectedPage = viewPager!!.currentItem
        if(button.id == R.id.slowAndPastButton) {
            val recMode =  remoteCaptureManager!!.recMode
            if (recMode != null) {
                when (recMode) {
                    RecMode.DRAMATIC_SLOW -> {
                        touchedSlow(button)
                        playVibrate(vibrator, ptn4)
                    }
                    RecMode.PAST_CONT -> {
                        touchedPrerec(button)
                        playVibrate(vibrator, recModeItem[selectedPage].vibrate)
                    }
                    else -> {}
                }
            }
        } else {

            if(remoteCaptureManager!!.recMode != RecMode.TIME_LAPSE) {
                if (remoteCaptureManager!!.isInRecMovie) {
                    playVibrate(vibrator, ptn3)
                } else {
                    playVibrate(vibrator, recModeItem[selectedPage].vibrate)
                }
            }
            touchedShutter()
        }
    }

    /**
     * Repeat index -1 plays the pattern once. It is posted to the main looper with no delay.
     */
    private fun playVibrate(v : Vibrator, ptn : LongArray) {
        HandlerUtil.postOnMainLooper(
                Runnable {
                    v.vibrate(ptn, -1) }
                , 0)
    }

    /**
     * Starts the repeating ptn5 after 100 ms and stores the Vibrator for vibrateStop.
     */
    private fun vibrateStart() {
        HandlerUtil.postOnMainLooper(
                Runnable {
                    vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator?.vibrate(ptn5, 0) }
                , 100)
    }

    /**
     * Uses the same 100 ms delay as vibrateStart, so a stop posted after a start runs after it and
     * cancels it.
     */
    private fun vibrateStop() {
        HandlerUtil.postOnMainLooper(
                Runnable {
                    if (vibrator != null) {
                        vibrator?.cancel()
                        vibrator = null
                    }
                }, 100)
    }

    /**
     * Moves the pager to the given index and shows that entry's display name in the mode label.
     */
    private fun initViewPager(count:Int) {
        viewPager!!.currentItem = count
        findViewById<TextView>(R.id.recModeName).setText(recModeItem[count].displayName)
    }

    /**
     * Exposes the base class's manager so that fragments can read recording state.
     */
    val rcManager: RemoteCaptureManager?
        get() = remoteCaptureManager

    fun touchedCountDownCancel() {
        remoteCaptureManager!!.cancelCountdown()
    }

    /**
     * Adds one dot ImageView per page, marking the starting page active. For example, with 7 pages
     * starting at index 3, dot 3 gets page_dot_active. The dots are then constrained above the
     * guideline as a packed horizontal chain, and a listener is attached that keeps the dots, the
     * label and the camera mode in step with the pager.
     */
    private fun setupPageDots(viewPager: ViewPager) {
        val pageCount = viewPager.adapter!!.count
        val indexOfItems = 0..(pageCount - 1)
        val firstPosition = viewPager.currentItem

        val layout = findViewById<ConstraintLayout>(R.id.remoteShotLayout)

        val views = ArrayList<ImageView>()
        indexOfItems
                .forEach { i ->
                    ImageView(this).also {
                        it.id = View.generateViewId()
                        val imageOfPageDot = if (i == firstPosition) {
                            R.drawable.page_dot_active
                        } else {
                            R.drawable.page_dot_nonactive
                        }
                        it.setImageResource(imageOfPageDot)
                        layout.addView(it)
                        views += it
                    }
                }

        // The constraint set is cloned after the dots are added, so it already contains their new
        // generated ids.
        val constraintSet = ConstraintSet().also { it.clone(layout) }

        views.forEach {
            val viewId = it.id
            constraintSet.run {
                clear(viewId)
                constrainWidth(viewId, ConstraintSet.WRAP_CONTENT)
                constrainHeight(viewId, ConstraintSet.WRAP_CONTENT)
                connect(viewId, ConstraintSet.BOTTOM, R.id.pageDotGuideline, ConstraintSet.TOP, 0)
            }
        }

        // A packed chain from parent start to parent end centers the dots as a group; start and
        // end follow the layout direction, and null means no weights.
        constraintSet.createHorizontalChainRtl(
                ConstraintSet.PARENT_ID, ConstraintSet.START,
                ConstraintSet.PARENT_ID, ConstraintSet.END,
                views.map { it.id }.toIntArray(), null, ConstraintSet.CHAIN_PACKED)

        constraintSet.applyTo(layout)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // On SETTLING, currentItem already holds the page being settled on, so dots and label
            // switch immediately while changeRecMode is delayed. On IDLE, the mode name is played
            // on the current fragment.
            override fun onPageScrollStateChanged(state: Int) {
                val pagerPosition = viewPager.currentItem
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    isScrollStateSetting = false
                    if (settedPage != pagerPosition) {
                        val recModeName = findViewById<TextView>(R.id.recModeName)
                        views[settedPage].setImageResource(R.drawable.page_dot_nonactive)
                        views[pagerPosition].setImageResource(R.drawable.page_dot_active)
                        settedPage = pagerPosition

                        // The fragment fetched here is kept by the posted runnable, so the shutter
                        // re-enabled later belongs to the page that triggered the change.
                        val fragment = getFragment()
                        fragment?.controllEnabled(false)
                        HandlerUtil.postOnMainLooper({
                            changeRecMode(recModeItem[pagerPosition].camMode, recModeItem[pagerPosition].recMode)
                            pendingRecModeChanges--
                            if(pendingRecModeChanges == 0) {
                                fragment!!.shutterImage!!.isEnabled = true
                                fragment!!.shutterButton!!.isEnabled = true
                            }
                        }, changeRecModeDelayMsec)
                        // Incremented after posting; this is safe because the runnable cannot run
                        // before this code returns to the main looper.
                        pendingRecModeChanges++
                        recModeName.setText(recModeItem[pagerPosition].displayName)
                    }
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    val fragment = getFragment()
                    if(recModeItem[pagerPosition].recMode == RecMode.PREMIUM_AUTO_PRO) {
                        if(fragment != null) {
                            // Example key: the PREMIUM_AUTO_PRO movie page looks up
                            // "PREMIUM_AUTO_PROMOVIE", while other pages use the mode name alone,
                            // such as "TIME_LAPSE".
                            val key = recModeItem[pagerPosition].recMode.name + recModeItem[pagerPosition].camMode.name
                            fragment?.actionRecModeName(recModeName.get(key)!!)
                        }
                    } else {
                        if(fragment != null) {
                            val key = recModeItem[pagerPosition].recMode.name
                            fragment?.actionRecModeName(recModeName.get(key)!!)
                        }
                    }
                }
            }

            // Index of the dot currently shown active. It starts at the initial page and advances
            // only when a settle lands on a different page.
            var settedPage = firstPosition

            override fun onPageSelected(position: Int) {
            }

        })
    }

    fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java).also {
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        })
    }

    /**
     * One mode page. Its layout comes from recModeItem at the index in its arguments, its controls
     * are updated by the activity, and it passes taps back to the activity.
     */
    class RemoteShotFragment : Fragment(), View.OnClickListener {

        private var fragmentView: View? = null

        var shutterButton: ImageView? = null

        var shutterImage: ImageView? = null

        var slowAndPastButton: ImageView? = null

        var slowAndPastImage: ImageView? = null

        var slowAndPastText: TextView? = null

        private var countDown: TextView? = null
        private var countDownView: View? = null
        private var countDownCancelButton: Button? = null
        private var recSelectNo: Int = 0
        private var shutterAnimation: AnimationDrawable? = null
        private var shutterAnim: Animation? = null
        private var shutterSubAnim: Animation? = null

        /**
         * The host activity, set by casting in onCreateView.
         */
        private var callback: RemoteShotActivity? = null

        private var camMode: CamMode? = null
        private var recMode: RecMode? = null

        /**
         * Turns a touch down followed by a touch up into a click on dispatchTarget, but only if
         * the finger moved at most 25 pixels. It consumes every event it receives.
         */
        private inner class TouchPointControlledListener(val dispatchTarget: View.OnClickListener) : View.OnTouchListener {

            val allowdTouchDownDistance = 25.0
            var touchDownPointX = 0F
            var touchDownPointY = 0F
            var touchUpPointX = 0F
            var touchUpPointY = 0F
            override fun onTouch(v :View, event: MotionEvent): Boolean {

                when (event.actionMasked) {

                    MotionEvent.ACTION_DOWN -> {
                        // The view's position minus the raw screen point; since the view does not
                        // move, the down-to-up difference is the finger's travel. Example: with
                        // the view at (50,80), a down at raw (100,200) gives (-50,-120) and an up
                        // at (110,215) gives (-60,-135). The distance is sqrt(100+225) = 18.0,
                        // which is within 25, so the click fires.
                        touchDownPointX = v.x - event.rawX
                        touchDownPointY = v.y - event.rawY

                        //以前のTouchUp情報は無効化する
                        clearTouchUpPoint()
                    }

                    MotionEvent.ACTION_UP -> {
                        touchUpPointX = v.x - event.rawX
                        touchUpPointY = v.y - event.rawY

                        if (shouldFireTapEvent())
                            dispatchTarget.onClick(v)
                        cleartouchDownPoint()
                        clearTouchUpPoint()
                    }
                }
                // Returning true claims MOVE and CANCEL too. After a CANCEL the down point stays
                // stored until the next DOWN overwrites it.
                return true
            }

            private fun shouldFireTapEvent(): Boolean {
                //タッチUpまたはタッチDownの座標が不正値ならタップイベントを発行しない
                if (touchDownPointX == 0f || touchDownPointY == 0f
                    || touchUpPointX  == 0f || touchUpPointY  == 0f)
                    // A zero offset on any axis is treated as unset, so such a touch never fires a
                    // click.
                    return false

                //タッチDownとタッチUP座標の距離を計測
                val distance = Math.sqrt(
                    Math.pow(touchDownPointX - touchUpPointX.toDouble(), 2.0) +
                    Math.pow(touchDownPointY - touchUpPointY.toDouble(), 2.0))

                if (distance <= allowdTouchDownDistance)
                    return true
                return false
            }

            private fun cleartouchDownPoint() {
                touchDownPointX = 0f
                touchDownPointY = 0f
            }

            private fun clearTouchUpPoint() {
                touchUpPointX = 0f
                touchUpPointY = 0f
            }
        }

        /**
         * Reads the page index from the arguments, binds the views, and picks the movie, still or
         * past layout from that page's entry.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            callback = activity as RemoteShotActivity
            recSelectNo = arguments!!.getInt(REC_MODE_NO)
            return inflater.inflate(R.layout.fragment_remote_shot, container, false).also {
                fragmentView = it

                slowAndPastButton = it.findViewById<View>(R.id.slowAndPastButton) as ImageView
                slowAndPastImage = it.findViewById<View>(R.id.slowAndPastImage) as ImageView
                slowAndPastText = it.findViewById<View>(R.id.slowAndPastText) as TextView
                countDown = it.findViewById<View>(R.id.countdown) as TextView
                countDownView = it.findViewById(R.id.countdownView)
                countDownCancelButton = it.findViewById<View>(R.id.countdownCancelButton) as Button
                shutterButton = it.findViewById<View>(R.id.shutterButton) as ImageView
                shutterImage = it.findViewById<View>(R.id.shutterImage) as ImageView

                shutterAnim = AnimationUtils.loadAnimation(activity, R.anim.click_down)
                shutterSubAnim = AnimationUtils.loadAnimation(activity, R.anim.click_down)

                // notPressTwice is applied to the button before the countdown is cancelled through
                // the activity.
                countDownCancelButton!!.setOnClickListener {
                    it?.notPressTwice()

                    callback!!.touchedCountDownCancel()
                }

                // An empty click listener makes the countdown overlay clickable, so it absorbs
                // taps that would otherwise reach the controls beneath it.
                countDownView!!.setOnClickListener { }

                val item = (activity as RemoteShotActivity).recModeItem[recSelectNo]
                recMode = item.recMode
                camMode = item.camMode

                //フラグメントの表示
                if((recMode == RecMode.TIME_LAPSE) ||
                        (recMode == RecMode.DRAMATIC_SLOW) ||
                        (recMode == RecMode.PREMIUM_AUTO_PRO && camMode == CamMode.MOVIE)) {
                    movie()
                } else if ((recMode == RecMode.PREMIUM_AE) ||
                    (recMode == RecMode.PREMIUM_AE_MULTI)  ||
                    (recMode == RecMode.PREMIUM_AUTO_PRO && camMode == CamMode.STILL)) {
                    still()
                } else if (recMode == RecMode.PAST_CONT) {
                    past()
                }
            }
        }

        override fun onResume() {
            super.onResume()
            // Reapplies state that may have changed while the page was not resumed.
            updateUIfollow()
        }

        private fun setShutterImageY() {
            // A new layout listener is added on each call and never removed. It centers the image
            // at 1/2.2 of the button's height. Example: a button at y 100 with height 220 gives
            // 200, and an 80-pixel image is placed at y 160.
            shutterButton!!.viewTreeObserver.addOnGlobalLayoutListener() {
                var buttonHeight = shutterButton!!.height
                val buttonY = shutterButton!!.y
                val y = buttonY + (buttonHeight / 2.2F)
                shutterImage!!.y = y - (shutterImage!!.height / 2.0F)
            }
        }

        /**
         * Switches on the manager's mode, not the page's. In DRAMATIC_SLOW with no recording and
         * the slow image still enabled, the slow button is disabled. In PAST_CONT while Pre REC is
         * blinking and the shutter image is not visible, the Pre REC in-progress layout is
         * restored. Each update then checks the page's own mode again.
         */
        private fun updateUIfollow() {
            val activity = activity as RemoteShotActivity
            activity.rcManager?.recMode?.run {
                when(this) {
                    RecMode.DRAMATIC_SLOW -> {
                        activity.rcManager?.let {
                            if(!it.isInRecMovie) {
                                if(slowAndPastImage!!.isEnabled) {
                                    updateSlowButton(true, false, "", 0)
                                }
                            }
                        }
                    }

                    RecMode.PAST_CONT -> {
                        activity.rcManager?.let {
                            if(it.isBlinkingPast) {
                                if(shutterImage!!.visibility != View.VISIBLE) {
                                    updatePast(
                                        true,
                                        true,
                                        "",
                                        1
                                    )
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
        /**
         * Ignored after a swipe up. Swiping is turned off at once so the pager cannot move, the
         * activity handles the tap 100 ms later, and the earlier swipe state is then restored. The
         * press animation on the shutter image starts without waiting.
         */
        override fun onClick(v: View?) {
            if(callback!!.isSwipeTop) return
            if (callback != null) {
                if(callback!!.isScrollStateChanged == 0) {
                    val beforeIsSwipe = (activity as RemoteShotActivity).viewPager!!.isSwipe
                    (activity as RemoteShotActivity).viewPager!!.isSwipe(false)
                    HandlerUtil.postOnMainLooper(Runnable {
                        callback!!.onTouchShutterListener(v!!)
                        (activity as RemoteShotActivity).viewPager!!.isSwipe(beforeIsSwipe)
                    }, 100)
                    if (v!!.id == R.id.shutterButton) {
                        shutterImage!!.startAnimation(shutterAnim)
                    }
                }
            }
        }

        /**
         * The slow controls are shown only for DRAMATIC_SLOW. The saved timing picks the slow
         * button's image, and the shutter gets the tap filter; the slow button's own listener is
         * set by updateSlowButton.
         */
        private fun movie() {
            if (recMode == RecMode.DRAMATIC_SLOW) {
                slowAndPastImage!!.visibility = View.VISIBLE
                slowAndPastText!!.visibility = View.VISIBLE
            } else {
                slowAndPastImage!!.visibility = View.GONE
                slowAndPastText!!.visibility = View.GONE
            }
            shutterImage!!.visibility = View.VISIBLE
            CamPreferences.DRAMATICSLOW_TIMING.get()?.run {
                when (this) {
                    DramaticSlowTiming.BEFORE -> slowAndPastImage!!.setImageResource(R.drawable.rc_ds_after_button)
                    DramaticSlowTiming.NOW -> slowAndPastImage!!.setImageResource(R.drawable.rc_ds_center_button)
                    DramaticSlowTiming.AFTER -> slowAndPastImage!!.setImageResource(R.drawable.rc_ds_before_button)
                }
            }
            slowAndPastText!!.text = "SLOW"
            shutterImage!!.setImageResource(R.drawable.rc_movie_button_1)

            shutterButton!!.setOnTouchListener(TouchPointControlledListener(this))
        }

        /**
         * HIGH SPEED CS has its own shutter image; the other still modes share the camera image.
         */
        private fun still() {
            slowAndPastImage!!.visibility = View.GONE
            slowAndPastText!!.visibility = View.GONE
            shutterImage!!.visibility = View.VISIBLE
            if (recMode == RecMode.PREMIUM_AE_MULTI) {
                shutterImage!!.setImageResource(R.drawable.rc_hs_button)
            } else {
                shutterImage!!.setImageResource(R.drawable.rc_camera_button)
            }

            shutterButton!!.setOnTouchListener(TouchPointControlledListener(this))
        }

        /**
         * The shutter image stays hidden until Pre REC runs, so the slow/past button is the only
         * tap target here.
         */
        private fun past() {
            slowAndPastImage!!.visibility = View.VISIBLE
            slowAndPastText!!.visibility = View.VISIBLE
            shutterImage!!.visibility = View.GONE
            slowAndPastText!!.text = "Pre REC"
            slowAndPastImage!!.setImageResource(R.drawable.rc_prerec_button)
            shutterImage!!.setImageResource(R.drawable.rc_past_button)
            slowAndPastButton!!.setOnTouchListener(TouchPointControlledListener(this))
        }

        /**
         * Shows intValue as the countdown text. Any positive value shows the cancel button and
         * overlay, and the analytics screen is sent only when the overlay changes from GONE to
         * visible. So a countdown of 3, 2, 1 sends one event, and a value of 0 or less hides the
         * overlay.
         */
        fun updateCountDown(visibility: Boolean, intValue: Int) {
            if (countDown != null) {
                countDown!!.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
                countDown!!.text = intValue.toString()
            }

            if (intValue > 0) {
                if (countDownCancelButton != null)
                    countDownCancelButton!!.visibility = View.VISIBLE
                if(countDownView != null) {
                    val visible = countDownView!!.visibility
                    countDownView!!.visibility = View.VISIBLE
                    if(visible == View.GONE) {
                        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_01_4)
                    }
                }
            } else {
                if (countDownCancelButton != null)
                    countDownCancelButton!!.visibility = View.GONE
                if(countDownView != null)
                    countDownView!!.visibility = View.GONE
            }
        }

        /**
         * Applied after 100 ms on the main looper. A false visibility gives INVISIBLE, so the view
         * keeps its layout space.
         */
        private fun updateView(view: View?, visibility: Boolean, enabled: Boolean) {
            HandlerUtil.postOnMainLooper(Runnable {
                if (view != null) {
                    view.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
                    view.isEnabled = enabled
                }
            }, 100)
        }


        /**
         * Clears the previous name before playing the new one; the fragment must be attached,
         * because activity is dereferenced with !!.
         */
        internal fun actionRecModeName(name:String) {
            (fragmentView!!.findViewById<View>(R.id.modeView) as ModeView).also {
                it.clearRecModeName()
                it.actionRecModeName(activity!!, name)
            }
        }

        /**
         * Used while a mode change is pending, and turns every shutter and slow/past control on or
         * off together.
         */
        internal fun controllEnabled(enabled:Boolean) {
            shutterImage!!.isEnabled = enabled
            shutterButton!!.isEnabled = enabled
            slowAndPastButton!!.isEnabled = enabled
            slowAndPastText!!.isEnabled = enabled
            slowAndPastImage!!.isEnabled = enabled
        }

        /**
         * Applies only on the PAST_CONT page. State 0, waiting, detaches the shutter listener,
         * hides the shutter and stops the repeating vibration. State 1, running, shows the
         * shutter, animates the button and starts the repeating vibration. Any other value only
         * applies the enabled flag, which is set in every case.
         */
        internal fun updatePast(visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {
            if(recMode == RecMode.PAST_CONT) {
                Log.d(TAG, "updatePast intValue==$intValue")
                when (intValue) {
                    // Pre REC待機状態
                    0 -> {
                        shutterButton!!.setOnTouchListener(null)
                        shutterImage!!.visibility = View.GONE
                        slowAndPastImage!!.setImageResource(R.drawable.rc_prerec_button)
                        callback!!.vibrateStop()
                    }

                    // Pre REC中
                    1 -> {
                        shutterImage!!.setImageResource(R.drawable.rc_past_button)
                        shutterButton!!.setOnTouchListener(TouchPointControlledListener(this))
                        shutterImage!!.visibility = View.VISIBLE
                        slowAndPastImage!!.setImageResource(R.drawable.rc_shutter_in_past_button)
                        (slowAndPastImage!!.drawable as AnimationDrawable).start()
                        callback!!.vibrateStart()
                    }
                    else -> {
                    }
                }

                slowAndPastButton!!.isEnabled = enabled
                slowAndPastText!!.isEnabled = enabled
                slowAndPastImage!!.isEnabled = enabled
            }
        }

       /**
        * States 0 and 3 apply visibility and enabled after 100 ms. State 1 stops the vibration and
        * the recording animation. State 2 loads and starts the animation and vibration only if
        * none is held, though the recording timer is restarted on every call with 2. Every other
        * value stops the timer.
        */
       internal fun updateShutter(visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {
            Log.d(TAG, "updateShutter intValue==$intValue")

            when (intValue) {
                // 待機状態
                0 -> updateView(shutterImage, visibility, enabled)

                // 記録停止時
                1 -> {
                    callback!!.vibrateStop()
                    shutterAnimation?.run {
                        if (isRunning) {
                            stop()
                        }
                        // Clearing the reference lets the next state 2 reload the drawable and
                        // start again.
                        shutterAnimation = null
                    }
                }

                // 記録中
                2 -> {
                    if (shutterAnimation == null) {
                        shutterImage!!.setImageResource(R.drawable.rc_shutter_in_rec_button)
                        shutterAnimation = shutterImage!!.drawable as AnimationDrawable
                        if (!shutterAnimation!!.isRunning) {
                            shutterAnimation!!.start()
                            callback!!.vibrateStart()
                        }
                    }
                }

                3 -> updateView(shutterImage, visibility, enabled)
            }
            if (intValue == 2) callback!!.startRecTimer()
            else callback!!.stopRecTimer()
        }

       /**
        * Applies only on the DRAMATIC_SLOW page. Removing the touch listener cuts the slow
        * button's only path to onClick, so a disabled button ignores touches.
        */
       internal fun updateSlowButton(visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {
           if(recMode == RecMode.DRAMATIC_SLOW) {
                Log.d(TAG, "updateSlowButton intValue==$intValue visibility=$visibility enabled=$enabled")
                slowAndPastText!!.isEnabled = enabled
                slowAndPastImage!!.isEnabled = enabled
                if(enabled) {
                    slowAndPastButton!!.setOnTouchListener(TouchPointControlledListener(this))
                } else {
                    slowAndPastButton!!.setOnTouchListener(null)
                }
           }
        }

        /**
         * Rotates the mode label to follow the device orientation; it does nothing before the view
         * exists.
         */
        internal fun modeViewRotate(angle: Float) {
            fragmentView?.apply {
                val modeView = findViewById<View>(R.id.modeView) as ModeView
                modeView.rotation = angle
            }
        }

        internal fun countdownRotateContainerRotate(angle: Float) {
            fragmentView?.apply {
                val countdownContainer = findViewById<View>(R.id.countdownRotateContainer) as LinearLayout
                countdownContainer.rotation = angle
            }
        }

        /**
         * Stores only the page index in the arguments, so a fragment rebuilt by the system finds
         * the same recModeItem entry.
         */
        companion object {
            private const val REC_MODE_NO = "rec_mode_no"
            fun newInstance(page: Int): RemoteShotFragment {

                return RemoteShotFragment().also {
                    it.arguments = Bundle().also {
                        it.putInt(REC_MODE_NO, page)
                    }
                }
            }
        }
    }

    private fun updateCountdown(visibility:Boolean,intValue:Int) {
        getFragment()?.updateCountDown(visibility, intValue)
    }

    /**
     * Each sensor event rotates the current page's mode label and countdown by the orientation
     * listener's degree; the fragment is created if needed.
     */
    override fun onSensorChanged(event: SensorEvent) {
        super.onSensorChanged(event)
        getFragment()?.modeViewRotate(orientationListener.degree())
        getFragment()?.countdownRotateContainerRotate(orientationListener.degree())
    }

    /**
     * Disables both buttons only while the processing-image message is shown. Any other text,
     * including null, enables them again.
     */
    override fun updateWaitMessage(visibility: Boolean, enabled: Boolean, stringValue: String?) {
        super.updateWaitMessage(visibility, enabled, stringValue)
        val fragment = getFragment()
        if(stringValue == getString(R.string.please_wait_a_moment_processing_image_in_camera)) {
            fragment?.shutterButton?.isEnabled = false
            fragment?.slowAndPastButton?.isEnabled = false
        } else { 
            fragment?.shutterButton?.isEnabled = true
            fragment?.slowAndPastButton?.isEnabled = true
        }
    }

    /**
     * With true, instantiateItem returns the fragment for the current page, creating it if needed.
     * With false, it returns the adapter's last primary fragment, which may be null.
     */
    private fun getFragment(instantiateIfNotExist: Boolean = true): RemoteShotFragment? {
        with(viewPager!!.adapter as RemoteShotPagerAdapter) {
            if (instantiateIfNotExist)
                return instantiateItem(viewPager!!, viewPager!!.currentItem) as RemoteShotFragment
            else
                return currentFragment
        }
    }

    companion object {
        private val TAG = RemoteShotActivity::class.java.simpleName
    }

    /**
     * When the link ends without the camera causing it, shows a warning whose button returns to
     * MainActivity and finishes the host activity; otherwise it does nothing here.
     */
    internal inner class MyCameraLostReceiver(inActivity: FragmentActivity) : CameraLostReceiver(inActivity) {

        override fun finishActivity(inTerminatedByCamera: Boolean) {
            if (!inTerminatedByCamera) {
                AlertUtil.warningAlert(this@RemoteShotActivity, "", getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated), { dialog, which ->
                    startMainActivity()
                    mActivity.finish()
                })
            }
        }
    }
}
