/*
 * Status strip for the bottom of the screen: it shows a battery icon, remaining shots or recording
 * time, a processing progress bar and label, and playback time with a progress bar. A
 * BatteryLevelReceiver callback writes the level into the shared companion state and then redraws
 * the icon. Each constructor inflates the layout, binds the child views and then calls
 * initUnderStatusBar, so the bound views exist before initialization reads them. Many updates are
 * deferred through HandlerUtil.postOnMainLooper rather than applied straight away, and the posted
 * blocks read fields when they run.
 */
package jp.co.dradania.gzeye.ui.common

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import jp.co.dradania.exilimcore.camera.params.BatteryLevel
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.extensions.toHourIfNeededMinSecFormat
import jp.co.dradania.gzeye.ui.common.extensions.toHourMinSecFormat

/**
 * 画面下部のステータスバービュークラス
 */
class UnderStatusBar : RelativeLayout {
    /**
     * Shared by every instance: the last battery level received by any instance's receiver, plus a
     * connection flag that decides whether a new bar starts from that stored level.
     */
    companion object {
        var batteryLevel: BatteryLevel? = null
        var isConnecting: Boolean = false
        fun getBatteryValue(): BatteryLevel? {
            return batteryLevel
        }
    }

    /** 処理中表示ラベル */
    var mProcessingLabel: TextView? = null
    /** 経過表示ラベル */
    var mTimeStamp: TextView? = null
    /** 動画時間表示ラベル */
    var movieTotalTime: TextView? = null

    /**
     * 経過時間
     */
    private var playTimeStamp: Int = 0

    /**
     * 処理中プログレスバー
     */
    var mProcessingProgressBar: ProgressBar? = null
    /**
     * 再生プログレスバー
     */
    var mPlayProgressBar: ProgressBar? = null

    /**
     * 動画時間
     */
    private var movieTime = -1
    /**
     * バッテリー残量受信クラス
     */
    var batteryLevelReceiver = BatteryLevelReceiver(this, object :
        BatteryLevelReceiver.CallBack {
        /**
         * バッテリー残量更新処理
         *
         * @param inBatteryLevel
         */
        override fun updateBatteryLevel(inBatteryLevel: BatteryLevel) {
            // Stores into the shared companion field first, so that bars created later while
            // isConnecting is true can start from this value.
            batteryLevel = inBatteryLevel
            // The non-null assertion cannot fail here because the field was assigned on the line
            // above.
            mBatteryLevel = batteryLevel!!.intValue()
            setBatteryLevelImage()
        }

        /**
         * バッテリー残量イメージ可視状態更新処理
         */
        override fun setBetteryLevelImageVisible(isVisible: Boolean) {
            // The visibility change is posted, so it takes effect when the block runs, not during
            // this callback.
            HandlerUtil.postOnMainLooper {
                batteryImage?.visibility = if (isVisible) VISIBLE else GONE
            }
        }
    })
    /**
     * バッテリー残量の初期値
     */
    var BatManagerInfoInitValue:Int = -1
    /**
     * バッテリー残量
     */
    var mBatteryLevel = -1
    /**
     * 残り撮影可能枚数
     */
    var mPossibleShots = -1
    /**
     * 残り撮影可能時間
     */
    var mPossibleRecTime = -1

    /**
     * バッテリー残量イメージ
     */
    private var batteryImage: ImageView? = null
    /**
     * 撮影可能測表示ビュー
     */
    private var possibleShotsText: TextView? = null

    /**
     * 再生ビュー
     */
    var mPlayView: LinearLayout? = null
    /**
     * カメラ利用表示ラベル
     */
    var mUsingCameraLabel: TextView? = null

    /**
     * コンストラクタ
     *
     * @param context
     */
    constructor(context: Context) : super(context) {
        // Inflating with this as the root attaches the layout's children to the bar, which lets
        // the findViewById lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.under_status_bar, this)
        batteryImage = findViewById<View>(R.id.battery) as ImageView
        possibleShotsText = findViewById<View>(R.id.possibleShots) as TextView
        mPlayView = findViewById<View>(R.id.playView) as LinearLayout
        mUsingCameraLabel = findViewById<View>(R.id.usingCameraLabel) as TextView
        initUnderStatusBar()
    }
    /**
     * コンストラクタ
     *
     * @param context 画面情報
     * @param attrs 付加情報
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.under_status_bar, this)
        batteryImage = findViewById<View>(R.id.battery) as ImageView
        possibleShotsText = findViewById<View>(R.id.possibleShots) as TextView
        mPlayView = findViewById<View>(R.id.playView) as LinearLayout
        mUsingCameraLabel = findViewById<View>(R.id.usingCameraLabel) as TextView
        initUnderStatusBar()
    }

    /**
     * ステータスバー処理
     */
    fun initUnderStatusBar() {
        // Registration happens before the level is read, so an instance registers its receiver
        // every time it is constructed.
        batteryLevelReceiver.register(context)
        if (isConnecting) {
            // 接続中の場合は保持しているバッテリー残量を反映する
            mBatteryLevel = batteryLevel!!.intValue()
            setBatteryLevelImage()
        } else {
            // 初期値のままにする
            mBatteryLevel = BatManagerInfoInitValue
        }
        // The playback area starts hidden; setPlayProgressBar or setPlayViewVisible shows it.
        mPlayView!!.visibility = View.GONE
        // 処理中プログレスバー
        mProcessingProgressBar?.progress = 0
        // ADD blending with red tints the bar's progress drawable.
        mProcessingProgressBar?.progressDrawable?.setColorFilter(
            Color.RED,
            PorterDuff.Mode.ADD
        )
    }

    /**
     * 処理中プログレスバーをクリアして表示する
     */
    fun initProcessingProgressBar() {
        mProcessingProgressBar?.progress = 0
        mProcessingProgressBar?.visibility = VISIBLE
    }

    /**
     * mPlayProgressBar must have been assigned from outside before this call, or the !! throws.
     */
    fun initPlayProgressBar() {
        mPlayProgressBar!!.progress = 0
    }

    /**
     * 処理中プログレスバーの最大値を設定する
     */
    fun setProcessingProgressBar(inProgressMax:Int){
        mProcessingProgressBar?.max = inProgressMax
    }

    /**
     * updatePlayView writes percentages from 0 to 100, whatever max is set here.
     */
    fun setPlayProgressBar(inProgressMax:Int){
        mPlayProgressBar?.max = inProgressMax
        mPlayView!!.visibility = VISIBLE
    }

    fun setMovietime(movieTime: Int, isVisible: Boolean) {
        // Repeated values are ignored, so nothing is posted when the duration is unchanged.
        if (this.movieTime != movieTime) {
            this.movieTime = movieTime
            /*
            再生ビューの更新処理を行う。
             */
            HandlerUtil.postOnMainLooper {updatePlayView(isVisible)}
        }
    }
    /**
     * 経過時間
     *
     * @param  timeStamp 再生時間
     */
    fun setTimeStamp(timeStamp: Int, isVisible: Boolean) {
        // As in setMovietime, a redraw is posted only when the elapsed time changes.
        if (playTimeStamp != timeStamp) {
            playTimeStamp = timeStamp
            /*
            再生ビューの更新処理を行う。
             */
            HandlerUtil.postOnMainLooper {updatePlayView(isVisible)}
        }
    }

    /***
     * 残り撮影枚数表示
     ***/
    fun updatePossibleShots(shots: Int, isVisible: Boolean, inTextView: TextView) {

        mPossibleShots = shots
        // The block reads mPossibleShots when it runs, so two calls made before it runs both
        // display the later count.
        HandlerUtil.postOnMainLooper {
            inTextView.visibility = if(isVisible)View.VISIBLE else View.GONE

            inTextView.text = mPossibleShots.toString()
        }
    }

    /**
     * 残り撮影可能時間表示
     *
     * @param  recTime
     */
    fun updatePossibleRecTime(recTime: Int, isVisible: Boolean, inTextView: TextView) {
        mPossibleRecTime = recTime
        // As in updatePossibleShots, the posted text uses whatever mPossibleRecTime holds when the
        // block runs.
        HandlerUtil.postOnMainLooper {
            inTextView.visibility = if(isVisible)View.VISIBLE else View.GONE

                inTextView.text = mPossibleRecTime.toHourMinSecFormat()
        }
    }

    /**
     * 処理中プログレスバー
     *
     */
    fun updateProcessingProgressBar(inProgress: Int) {
        mProcessingProgressBar?.progress = inProgress
    }

    /**
     * 再生ビュー更新処理
     *
     * @param isVisible
     */
    fun updatePlayView(isVisible: Boolean) {
        // Integer division truncates toward zero, so the initial movieTime of -1 becomes 0 seconds
        // and is formatted. Only values at or below -1000 give the blank text.
        val intMovieSeconds = movieTime / 1000
        val intStampSeconds = playTimeStamp / 1000

        movieTotalTime!!.text = if (intMovieSeconds >= 0) intMovieSeconds.toHourIfNeededMinSecFormat() else ""
        mTimeStamp!!.text = if (intStampSeconds >= 0) intStampSeconds.toHourIfNeededMinSecFormat() else ""

        // The zero check avoids dividing by zero. For example, movieTime 90500 and timestamp 45200
        // give 90 and 45 seconds, which is 50.0 percent and progress 50.
        if (intMovieSeconds > 0) {
            val percentage = intStampSeconds.toFloat() / intMovieSeconds * 100
            mPlayProgressBar!!.progress = percentage.toInt()
        }
    }
    /**
     * 処理中ラベルを更新する
     * @param inText UIに表示する文字列
     * @param visible UIを表示または非表示にするフラグ
     */
    fun updateProcessingLabel(inText:String,visible:Boolean){
        // Unlike the posted updates, this label is changed immediately on the calling thread.
        mProcessingLabel?.text = inText
        mProcessingLabel?.visibility = if(visible)View.VISIBLE else View.GONE
    }
    /**
     * カメラ利用ラベルの表示変更
     * @param message 表示文字列
     * @param isVisible 表示非表示変更フラグ
     */
    fun setUsingCameraLabel(message: String, isVisible: Boolean) {
        // Both assertions require the label bound in the constructor, which every constructor
        // does.
        mUsingCameraLabel!!.text = message
        mUsingCameraLabel!!.visibility = if(isVisible)VISIBLE else GONE
    }
    /**
     * 再生ビュー更新処理
     * @param isVisible
     */
     fun setPlayViewVisible(isVisible: Boolean){
        // The visibility is set inside a posted block, so it can be ordered after other posted
        // updates.
        HandlerUtil.postOnMainLooper {
            mPlayView!!.visibility = if (isVisible) VISIBLE else GONE
        }
     }

    /**
     * バッテリー残量画像更新処理
     *
     */
    fun setBatteryLevelImage() {
        HandlerUtil.postOnMainLooper {
            // Values that match no branch, such as the initial -1, leave the current background
            // unchanged.
            if (mBatteryLevel == BatteryLevel.CHARGE.intValue()) {
                batteryImage?.setBackgroundResource(R.drawable.battery_chage)
            } else if (mBatteryLevel == BatteryLevel.LEVEL0.intValue()) {
                // LEVEL0 and LEVEL1 both map to the empty image.
                batteryImage?.setBackgroundResource(R.drawable.battery_empty)
            } else if (mBatteryLevel == BatteryLevel.LEVEL1.intValue()) {
                batteryImage?.setBackgroundResource(R.drawable.battery_empty)
            } else if (mBatteryLevel == BatteryLevel.LEVEL2.intValue()) {
                batteryImage?.setBackgroundResource(R.drawable.battery_40)
            } else if (mBatteryLevel == BatteryLevel.LEVEL3.intValue()) {
                batteryImage?.setBackgroundResource(R.drawable.battery_80)
            } else if (mBatteryLevel == BatteryLevel.LEVEL4.intValue()) {
                batteryImage?.setBackgroundResource(R.drawable.battery_full)
            }
        }
    }
}
