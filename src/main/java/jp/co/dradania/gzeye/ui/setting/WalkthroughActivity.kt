/*
 * Shows a swipeable walkthrough whose pages come from a fixed list of four layouts, with a row of
 * indicator dots created at runtime. onCreate attaches WalkthroughFragmentPagerAdapter, which
 * builds one WalkthroughFragment per position and passes it the layout id through its arguments.
 * setupPageDots must run after the adapter is set: it makes one ImageView per page and lays the
 * dots out with a ConstraintSet. It also registers a listener that keeps the lit dot in step with
 * the current page. touchedConfirm closes the screen with RESULT_OK, and the analytics screen is
 * sent on resume only when EXTRA_IS_OPENING_MODE is true.
 */
package jp.co.dradania.gzeye.ui.setting

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.gzeye.R

// ウォークスルーを表示するActivity
class WalkthroughActivity : AppCompatActivity()
{
    //region - 画面表示関連
    // /////////////////////////////////////////////////////////////////////
    // 下記はアプリケーションの画面表示に関すること
    // /////////////////////////////////////////////////////////////////////
    // アクティビティの初回生成
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // 基底クラス生成
        super.onCreate(savedInstanceState)
        // Logs only the lifecycle event under the class-name tag.
        Log.i(TAG, "onCreate")

        // 画面のレイアウトを設定
        setContentView(R.layout.activity_walkthrough)

        // ViewPagerの作成
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Fragmentの作成
        viewPager.adapter = WalkthroughFragmentPagerAdapter(supportFragmentManager)

        // ドット表示処理
        setupPageDots(viewPager)
    }

    /**
     * ページ下部のドットの制御を行う
     *
     * @param viewPager ViewPagerオブジェクト
     */
    private fun setupPageDots(viewPager: ViewPager)
    {
        // The adapter is assigned in onCreate just before this call, so the non-null assertion
        // holds; with the fixed layout list the count is 4.
        val pageCount = viewPager.adapter!!.count
        // Whatever page the pager reports at setup is lit first, and it is also the starting value
        // of settedPage in the listener.
        val initialCurrentItem = viewPager.currentItem
        val constraintLayout = findViewById<ConstraintLayout>(R.id.walkthrough)
        val pageDots = ArrayList<ImageView>()

        // ページ数分のドット(画像)を動的に作成する
        for (i in 0 until pageCount)
        {
            // Each dot gets a generated id because ConstraintSet addresses views only by id, and
            // these views have no id from XML.
            val pageDot = ImageView(this).apply {
                // ドットのIDを実行時に生成する
                id = View.generateViewId()
                // 表示中のページのドットだけアクティブにする
                setImageResource(if (i == initialCurrentItem) R.drawable.page_dot_active else R.drawable.page_dot_nonactive)
            }
            // 順番に画面へ作成したドットを貼り付け
            constraintLayout.addView(pageDot)
            // あとの設定がやりやすいように、領域に保持する
            pageDots.add(pageDot)
        }

        // constraintLayoutに対して、各種設定していく
        val constraintSet = ConstraintSet()
        // Cloning after addView makes the set include the new dots, so the calls below can change
        // their constraints.
        constraintSet.clone(constraintLayout)

        // ドット画像それぞれを、幅・高さはwrap_contentで設定し、下端をガイドラインの上端に接続する
        pageDots.forEach { pageDot ->
            val pageDotId = pageDot.id
            // Any constraints the dot had are cleared before its size and vertical anchor are set.
            constraintSet.clear(pageDotId)
            constraintSet.constrainWidth(pageDotId, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            constraintSet.constrainHeight(pageDotId, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            // Each dot's bottom is tied to the top of the guideline, so all dots sit on the same
            // line above it.
            constraintSet.connect(pageDotId, ConstraintSet.BOTTOM, R.id.pageDotGuideline, ConstraintSet.TOP, 0)
        }

        // ドットのIDを並び順に保持する
        val chainList = ArrayList<Int>()
        // View.idとしてInt値を設定したものを追加
        pageDots.forEach { pageDot ->
            val pageDotId = pageDot.id
            // The ids are added in page order, so dot i stands for page i. The chain runs from the
            // parent's start to its end and is packed, which centres the group; because it uses
            // START and END, the order reverses in right-to-left layouts.
            chainList.add(pageDotId)
        }
        // 親の始端から終端までの横方向チェーンとして、ドットを中央に詰めて配置する
        constraintSet.createHorizontalChainRtl(
            ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.START,
            ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.END,
            chainList.toIntArray(), null, ConstraintSet.CHAIN_PACKED)

        // 設定適用
        constraintSet.applyTo(constraintLayout)

        // ViewPagerの変更を受け取るためのListener追加
        val onPageChangeListener = object : ViewPager.OnPageChangeListener
        {
            // Index of the dot that is lit now, used to switch off the old dot without touching
            // the others.
            private var settedPage: Int = initialCurrentItem

            // ページのスクロール状態が変更されたとき(非スクロール, ドラッグ, スクロール)
            override fun onPageScrollStateChanged(state: Int)
            {
                // ページが目的位置へ移動している時に処理する
                if (state == ViewPager.SCROLL_STATE_SETTLING)
                {
                    // ViewPagerの現ページ番号を取得
                    showActiveDot(viewPager.currentItem)
                }
            }

            // Dots change here when the pager settles, or in onPageSelected. By then currentItem
            // already holds the target page, and it is always below pageCount.
            private fun showActiveDot(currentItem: Int)
            {
                // ページが変わった場合のみ処理する
                if (settedPage != currentItem)
                {
                    // ドットの画像を入れ替える
                    pageDots[settedPage].setImageResource(R.drawable.page_dot_nonactive)
                    // Example: settedPage is 0 and the pager settles on 1, so dot 0 goes inactive,
                    // dot 1 goes active and settedPage becomes 1. Because the settling state and
                    // onPageSelected can both report the same page, the equality check makes the
                    // second call do nothing.
                    pageDots[currentItem].setImageResource(R.drawable.page_dot_active)
                    // 画面更新後の、ページ番号記録(入れ替え処理のためもつ)
                    settedPage = currentItem
                }
            }

            // Intentionally empty; the dots are handled in onPageScrollStateChanged and onPageSelected.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
            {
            }

            // This also fires when the page is changed by code rather than by a swipe, so the dots
            // follow those changes as well.
            override fun onPageSelected(position: Int)
            {
                // 復元などで選択ページが変わった場合もドットを合わせる
                showActiveDot(position)
            }
        }
        // ViewPager 内の Fragment を切り替えたらドットの画像も切り替える
        viewPager.addOnPageChangeListener(onPageChangeListener)
    }

    // 画面が表示されるたびに呼ばれる
    override fun onResume()
    {
        // The base class must run first in this lifecycle callback.
        super.onResume()
        // 初回起動モードの場合のみ GA に画面表示を送る
        if (isOpeningMode)
        {
            // Sent on every resume in opening mode, not only on first display.
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_a02_01)
        }
    }
    //endregion

    //region - インナークラス
    // ////////////////////////////////////////////////////////////////////////
    // インナークラス
    // ////////////////////////////////////////////////////////////////////////
    /**
     * 各ページに表示するFragment
     */
    class WalkthroughFragment : Fragment()
    {
        // region - 各種定数
        val msgWidthForLargeScreen = 280 // 幅

        val msgAreaHeightForLargeScreen = 140 // エリアの高さ
        val msgFontSizeForLargeScreen1 = 20f // 大きい方
        val msgFontSizeForLargeScreen2 = 14f // 小さい方
        val page2Msg2MaxWidthForLargeScreen = 365 // ページ２の文章の最大幅

        /**
         * arguments must have been set through newInstance; otherwise the non-null assertion
         * throws here.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
        {
            // 引数に指定されているレイアウトIDを取得
            val layoutResourceId = arguments!!.getInt(LAYOUT_RESOURCE_ID)

            // Layout をInflateする
            val view = inflater.inflate(layoutResourceId, null)

            // 2ページ目は説明文を設定する
            if (layoutResourceId == R.layout.item_walkthrough2)
            {
                // 2つの説明文を改行で連結して表示する
                val page2Msg2 = view.findViewById<View>(R.id.subDescription2) as TextView
                // Only the second page's layout gets text set in code: two strings joined by one
                // newline in a single TextView.
                page2Msg2.text = this@WalkthroughFragment.getString(R.string.standard_shoot_while_composing_images_on_the_screen) + "\n" +
                    this@WalkthroughFragment.getString(R.string.no_look_shoot_images_without_viewing_the_screen)
            }

            // The layout is inflated with a null parent, so the layout_* attributes of its root
            // are not applied when the pager adds it.
            return view
        }

        companion object
        {
            // レイアウトIDを渡す引数のキー
            private const val LAYOUT_RESOURCE_ID = "layout_resource_id"

            // Fragmentインスタンスを生成し、Bundleに引数を登録
            fun newInstance(page: Int) =
                WalkthroughFragment().apply {
                    // The layout id travels in the arguments bundle, which the Fragment framework
                    // keeps when it recreates the fragment, so the page keeps its layout.
                    arguments = Bundle().apply{
                        putInt(LAYOUT_RESOURCE_ID, page)
                    }
                }
        }
    }
    // endregion


    // region - ViewPagerのアダプタークラス
    /**
     * ViewPagerに表示するFragmentを管理するAdapter
     */
    class WalkthroughFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm)
    {
        /**
         * The array order is the page order, and its size is the page count reported by getCount.
         */
        companion object
        {
            // 各ページのレイアウトID
            private val WALKTHROUGH_LAYOUTS = arrayOf( // ページ順に各レイアウトID
                R.layout.item_walkthrough1,
                R.layout.item_walkthrough2,
                R.layout.item_walkthrough3,
                R.layout.item_walkthrough4)
        }

        // 引数に応じたFragmentを返す
        override fun getItem(position: Int): Fragment
        {
            // Position must be from 0 to 3, the array's range. FragmentPagerAdapter calls this
            // only when no fragment for that position exists yet.
            return WalkthroughFragment.newInstance(WALKTHROUGH_LAYOUTS[position])
        }

        // ページ数を返す
        override fun getCount(): Int
        {
            return WALKTHROUGH_LAYOUTS.size
        }

        /**
         * The title is 1-based: position 0 gives "ページ1" and position 3 gives "ページ4".
         */
        override fun getPageTitle(position: Int): CharSequence?
        {
            // ページタイトル
            return "ページ" + (position + 1)
        }
    }
    //endregion

    //region - ボタン押下関連の制御
    // ボタン押下時に呼ばれる
    // [OK]ボタン押下
    fun touchedConfirm(button: View)
    {
        // The button argument is not used; any view wired to this handler closes the screen the
        // same way.
        Log.i(TAG, "touchedConfirm")
        // RESULT_OKを返して終了
        setResult(Activity.RESULT_OK)
        // The result is set before finish, so the caller receives RESULT_OK.
        finish()
    }
    //endregion


    // region - 便利メソッド等
    private val isOpeningMode: Boolean
        // 「初回起動時」モード、か？
        get() = intent.getBooleanExtra(EXTRA_IS_OPENING_MODE, false)
    //endregion

    // region - コンパニオンオブジェクト
    companion object
    {
        // The log tag is the class's simple name, "WalkthroughActivity".
        private val TAG = WalkthroughActivity::class.java.simpleName

        // 初回起動モードかどうかを示すIntentのキー
        const val EXTRA_IS_OPENING_MODE = "IsOpeningMode"
    }
    //endregion
}
