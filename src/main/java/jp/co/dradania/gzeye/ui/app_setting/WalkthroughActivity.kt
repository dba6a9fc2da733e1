/*
 * Shows a swipeable walkthrough in a ViewPager and a row of page dots that follows the current
 * page. Each page is a fragment that inflates one layout from the adapter's fixed list. The same
 * list sets the page count, and so the dot count. onCreate must attach the adapter before the dots
 * are built, because the dots are sized from its count. Analytics are sent on resume only when the
 * opening-mode extra is true, and the confirm handler finishes with RESULT_OK.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.app.Activity
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.gzeye.R

class WalkthroughActivity : AppCompatActivity() {
    companion object {
        private val TAG = "WalkthroughActivity"
        /**
         * Boolean intent extra read by isOpeningMode. When it is absent, the result is false and
         * no analytics screen is sent.
         */
        val EXTRA_IS_OPENING_MODE = "IsOpeningMode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")

        setContentView(R.layout.activity_walkthrough)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Must come before setupPageDots, which reads adapter!!.count.
        viewPager.adapter = WalkthroughFragmentPagerAdapter(supportFragmentManager)
        setupPageDots(viewPager)
    }

    override fun onResume() {
        super.onResume()
        if(isOpeningMode()) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_a02_01)
        }
    }

    private fun setupPageDots(viewPager: ViewPager) {
        // With four layouts the count is 4 and the range is 0..3, giving one dot per page.
        val pageDotRange = 0..(viewPager.adapter!!.count - 1)
        // Index of the dot now drawn as active. The page-change listener below captures and
        // updates it.
        var settedPage = viewPager.currentItem

        val walkthroughLayout = findViewById<ConstraintLayout>(R.id.walkthrough)

        val pageDotViews = arrayListOf<ImageView>()
        for (idx in pageDotRange) {
            val pageDot = ImageView(this).apply {
                // A generated id is needed because ConstraintSet addresses each view only by its
                // id.
                id = View.generateViewId()
                setImageResource(if ( idx == settedPage ) {
                    R.drawable.page_dot_active
                } else {
                    R.drawable.page_dot_nonactive
                })
            }
            walkthroughLayout.addView(pageDot)
            pageDotViews.add(pageDot)
        }
        val constraintSet = ConstraintSet()
        // Cloning copies the constraints of the existing children, so applyTo keeps them and
        // changes only the cleared dots.
        constraintSet.clone(walkthroughLayout)
        for(view in pageDotViews) {
            val id = view.id
            constraintSet.clear(id)
            constraintSet.constrainWidth(id, ConstraintSet.WRAP_CONTENT)
            constraintSet.constrainHeight(id, ConstraintSet.WRAP_CONTENT)
            constraintSet.connect(id, ConstraintSet.BOTTOM, R.id.pageDotGuideline, ConstraintSet.TOP, 0)
        }
        // A packed chain from parent start to parent end centres the dots as one group, ordered to
        // follow the layout direction.
        constraintSet.createHorizontalChainRtl(ConstraintSet.PARENT_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END, pageDotViews.map { it.id }.toIntArray(), null, ConstraintSet.CHAIN_PACKED)
        constraintSet.applyTo(walkthroughLayout)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                // While settling, currentItem already holds the target page, so the dot moves
                // before the animation ends. onPageSelected may then report the same page, which
                // showActiveDot ignores.
                if(state == ViewPager.SCROLL_STATE_SETTLING) {
                    showActiveDot(viewPager.currentItem)
                }
            }

            private fun showActiveDot(movedPage: Int) {
                // Example: dot 0 is active and the pager moves to 2. Dot 0 turns inactive, dot 2
                // turns active, and settedPage becomes 2. Moving to the same page changes nothing.
                if(settedPage != movedPage) {
                    pageDotViews[settedPage].setImageResource(R.drawable.page_dot_nonactive)
                    pageDotViews[movedPage].setImageResource(R.drawable.page_dot_active)
                    settedPage = movedPage
                }
            }

            override fun onPageSelected(position: Int) {
                // 復元などで選択ページが変わった場合もドットを合わせる
                showActiveDot(position)
            }

        })
    }

    /**
     * Takes a View so it fits a click handler's signature. RESULT_OK tells the caller the
     * walkthrough was confirmed.
     */
    fun touchedConfirm(button: View) {
        Log.i(TAG, "touchedConfirm")
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun isOpeningMode() = intent.getBooleanExtra(EXTRA_IS_OPENING_MODE, false)

    //----------------------------------------------------------------------------------------------
    class WalkthroughFragment : Fragment() {
        companion object {
            private val LAYOUT_RESOURCE_ID = "layout_resource_id"

            /**
             * The layout id goes into the arguments so that a fragment recreated by the system
             * inflates the same page.
             */
            fun newInstance(layoutId: Int): WalkthroughFragment {
                return WalkthroughFragment().also {
                    val args = Bundle()
                    args.putInt(LAYOUT_RESOURCE_ID, layoutId)
                    it.arguments = args
                }
            }
        }

        val msgWidthForLargeScreen = 280
        val msgAreaHeightForLargeScreen = 140
        val msgFontSizeForLargeScreen1 = 20.0f
        val msgFontSizeForLargeScreen2 = 14.0f
        val page2Msg2MaxWidthForLargeScreen = 365

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val layoutResourceId = arguments.getInt(LAYOUT_RESOURCE_ID)
            val view = inflater.inflate(layoutResourceId, null)

            // Only the second page has text built in code: two strings joined by a newline.
            if (layoutResourceId == R.layout.item_walkthrough2) {
                // 2ページ目の説明文
                val subDescription2TextView = view.findViewById<TextView>(R.id.subDescription2)
                subDescription2TextView.text = getString(R.string.standard_shoot_while_composing_images_on_the_screen) + "\n" +
                        getString(R.string.no_look_shoot_images_without_viewing_the_screen)
            }

            return view
        }
    }

    //----------------------------------------------------------------------------------------------
    class WalkthroughFragmentPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
        companion object {
            /**
             * The array order is the page order, and its size is both getCount and the number of
             * dots.
             */
            private val WALKTHROUGH_LAYOUTS = arrayOf(
                    R.layout.item_walkthrough1,
                    R.layout.item_walkthrough2,
                    R.layout.item_walkthrough3,
                    R.layout.item_walkthrough4
            )
        }
        /**
         * The position is an index into WALKTHROUGH_LAYOUTS. The pager asks only for 0 until
         * getCount.
         */
        override fun getItem(position: Int): Fragment {
            return WalkthroughFragment.newInstance(WALKTHROUGH_LAYOUTS[position])
        }

        override fun getCount(): Int {
            return WALKTHROUGH_LAYOUTS.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Titles are 1-based, so position 0 gives "ページ1".
            return "ページ${position + 1}"
        }
    }
}
