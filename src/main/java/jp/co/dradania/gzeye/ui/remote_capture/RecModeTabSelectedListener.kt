/*
 * Handles the rec mode picker tabs. The tab position indexes the activity's rec mode and cam mode
 * string arrays, and the parsed modes are applied either at once or after a delay. A delayed
 * change disables the menu, the no-look swipe and the capture icons, and counts itself in the
 * activity's pending counter. One of three mode views is then shown with the mode's name.
 * Reselecting a tab runs the selection again only when the picker was force-selected.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.support.design.widget.TabLayout
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import jp.co.dradania.exilimcore.camera.params.CamMode
import jp.co.dradania.exilimcore.camera.params.RecMode
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.ModeView

/**
 * @see RemoteCaptureActivity.setRecModePicker
 */
internal class RecModeTabSelectedListener(private val activity: RemoteCaptureActivity, private val beforeModeView: ModeView, private val modeView: ModeView, private val afterModeView: ModeView) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab) {
        // Both arrays hold numeric strings at matching positions. A null entry fails the non-null
        // assertion, and a non-numeric one throws NumberFormatException.
        val recModeValue = activity.recModeValues[tab.position]
        val recMode = RecMode.fromJson(Integer.parseInt(recModeValue!!))
        val camModeValue = activity.camModeValue[tab.position]
        val camMode = CamMode.fromInt(Integer.parseInt(camModeValue!!))
        // When the selection came from setting the rec mode, the change is applied immediately and
        // this one-shot flag is cleared.
        if (activity.isChangePickerBySetRecMode) {
            activity.changeRecModeWithDispInfo(camMode, recMode)
            activity.isChangePickerBySetRecMode = false
        } else {
            HandlerUtil.postOnMainLooper(object : Runnable {
                override fun run() {
                    activity.changeRecModeWithDispInfo(camMode, recMode)
                    activity.pendingRecModeChanges--
                }
            }, activity.changeRecMode_delay_msec)

            // Counted up here and down in the delayed runnable, so it equals the number of changes
            // still queued.
            activity.pendingRecModeChanges++

            // メニュー項目と撮影アイコンを無効化する
            val menu = activity.actionMenuView!!.menu
            val size = menu.size()
            for (i in 0 until size) {
                val item = activity.actionMenuView!!.menu.getItem(i)
                item.isEnabled = false
            }
            activity.swipeForNoLookEnabled = false

            val shutterIcon = activity.findViewById<ImageView>(R.id.shutterIcon)
            val shutterIconEnable = shutterIcon!!.visibility == View.VISIBLE
            activity.updateView(shutterIcon, shutterIconEnable, false)

            val beforeImageIcon = activity.findViewById<ImageView>(R.id.beforeImageIcon)
            val beforeImageIconEnable = beforeImageIcon!!.visibility == View.VISIBLE
            activity.updateView(beforeImageIcon, beforeImageIconEnable, false)

            // The prerec button is updated only when the current rec mode is PAST_CONT.
            if (activity.remoteCaptureManager!!.recMode == RecMode.PAST_CONT) {
                val prerecButton = activity.findViewById<ImageButton>(R.id.prerecButton)
                val prerecButtonEnable = prerecButton!!.visibility == View.VISIBLE
                activity.updateView(prerecButton, prerecButtonEnable, false)
            }
        }

        // Positions cycle through the three views. For example, position 4 gives 4 % 3 = 1, which
        // shows modeView and names the mode on it.
        if (tab.position % 3 == 0) {
            beforeModeView.visibility = View.VISIBLE
            modeView.visibility = View.GONE
            afterModeView.visibility = View.GONE
            activity.actionRecModeName(recMode, camMode, beforeModeView)
        } else if (tab.position % 3 == 1) {
            beforeModeView.visibility = View.GONE
            modeView.visibility = View.VISIBLE
            afterModeView.visibility = View.GONE
            activity.actionRecModeName(recMode, camMode, modeView)
        } else {
            beforeModeView.visibility = View.GONE
            modeView.visibility = View.GONE
            afterModeView.visibility = View.VISIBLE
            activity.actionRecModeName(recMode, camMode, afterModeView)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        if (activity.picker!!.isForceSelected) {
            onTabSelected(tab)
            activity.picker!!.isForceSelected = false
        }
    }
}
