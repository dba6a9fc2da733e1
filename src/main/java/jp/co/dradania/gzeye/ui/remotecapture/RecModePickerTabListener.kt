/*
 * Reacts to picker tab selection by switching the camera's recording mode and showing the mode
 * name in one of three rotating ModeViews. A selection flagged on the activity applies at once. A
 * user tap is delayed through ChangeRecModeRunnable, which lowers the pending count raised here.
 * During that wait, the menu, swipe, shutter, thumbnail and, in PAST_CONT mode, prerec controls
 * are updated and disabled. A reselect reruns the selection only when the picker marks it as
 * forced.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.google.android.material.tabs.TabLayout
import jp.co.dradania.exilimcore.camera.params.CamMode
import jp.co.dradania.exilimcore.camera.params.RecMode
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.ModeView

class RecModePickerTabListener(val activity: RemoteCaptureActivity,
                               private val beforeModeView: ModeView,
                               private val modeView: ModeView,
                               private val afterModeView: ModeView) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab) {
        // 撮影モード変更
        val targetRecMode = RecMode.fromJson(Integer.parseInt(activity.recModeValues[tab.position]!!))
        val camMode = CamMode.fromInt(Integer.parseInt(activity.camModeValue[tab.position]!!) )

        // When the activity's flag is set, the mode changes immediately and the flag is cleared,
        // so only that one selection skips the delay and the control lockout.
        if (activity.isChangePickerBySetRecMode) {
            activity.changeRecModeWithDispInfo(camMode, targetRecMode)

            activity.isChangePickerBySetRecMode = false
        } else {
            // タブタップ時

            // 遅延させてRecModeを変更する
            HandlerUtil.postOnMainLooper(ChangeRecModeRunnable(this, camMode, targetRecMode), activity.changeRecModeDelayMsec)
            // 変更中カウントを増やす
            activity.pendingRecModeChanges++

            // 変更中はメニューを無効化する
            val menu = activity.actionMenuView?.menu!!
            for (i in 0 until menu.size()) {
                val menuItem = activity.actionMenuView?.menu!!.getItem(i)
                menuItem.isEnabled = false
            }
            // スワイプを無効化
            activity.swipeForNoLookEnabled = false

            val captureButtonView = activity.findViewById<View>(R.id.shutterIcon) as ImageView
            activity.updateView(captureButtonView, (captureButtonView.visibility == View.VISIBLE), false)
            val thumbnailView = activity.findViewById<View>(R.id.beforeImageIcon) as ImageView
            activity.updateView(thumbnailView, (thumbnailView.visibility == View.VISIBLE), false)

            // This checks the current recording mode, not the target one, so the prerec button is
            // updated only while the camera is still in PAST_CONT.
            if (activity.remoteCaptureManager!!.recMode == RecMode.PAST_CONT) {
                // プリレコボタン
                val prerecButton = activity.findViewById<View>(R.id.prerecButton) as ImageButton
                activity.updateView(prerecButton, (prerecButton.visibility == View.VISIBLE), false)
            }
        }

        // The three ModeViews rotate by position modulo 3. For example, position 4 gives 1 and
        // shows modeView. Only the chosen view stays visible and receives the mode name.
        if (tab.position % 3 == 0) {
            beforeModeView.visibility = View.VISIBLE
            modeView.visibility = View.GONE
            afterModeView.visibility = View.GONE

            activity.actionRecModeName(targetRecMode, camMode, beforeModeView)
        } else if (tab.position % 3 == 1) {
            beforeModeView.visibility = View.GONE
            modeView.visibility = View.VISIBLE
            afterModeView.visibility = View.GONE

            activity.actionRecModeName(targetRecMode, camMode, modeView)
        }else {
            beforeModeView.visibility = View.GONE
            modeView.visibility = View.GONE
            afterModeView.visibility = View.VISIBLE

            activity.actionRecModeName(targetRecMode, camMode, afterModeView)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        // Nothing
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        // Only a forced reselect reruns the full selection logic, including the delayed change
        // when the activity's flag is clear. The picker flag is then reset, so ordinary reselects
        // do nothing.
        if (activity.picker!!.isForceSelected) {
            // タブタップ時の処理の呼び出し
            this.onTabSelected(tab)

            // フラグを戻す
            activity.picker!!.isForceSelected = false
        }
    }
}
