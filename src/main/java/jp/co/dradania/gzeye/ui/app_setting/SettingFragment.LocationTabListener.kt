/*
 * Reacts to tab selection on a setting row and acts only when the row is the location setting,
 * sharing its state through an IntRef. Choosing position 1 while the ref is not 1 prompts for
 * location settings and, with a paired camera, starts location updates. Any other choice sets the
 * ref to 0 and stops updates.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.support.design.widget.TabLayout
import jp.co.dradania.exilimcore.util.LocationMonitor
import jp.co.dradania.exilimcore.util.LocationUpdater
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.common.SettingItem
import kotlin.jvm.internal.Ref

/**
 * 設定項目からLocation項目を選択時の操作
 */
internal class LocationTabListener(val settingFragment: SettingFragment, val item: SettingItem, val location: Ref.IntRef) : TabLayout.OnTabSelectedListener {

    /**
     * ロケーションのタップ処理
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        //Locationの時だけ処理を変える
        if (item.key == SettingFragment.KEY_LOCATION) {
            // For example, ref 0 with tab 1 takes the start branch, while ref 0 with tab 0, or ref
            // 1 with tab 1, stops updates.
            if (location.element == 1 || tab.position != 1) {
                location.element = 0

                //ロケーション送信停止
                LocationUpdater.getInstance().stop()
            } else {
                val lm = LocationMonitor.getInstance()
                // The ?. call skips the prompt when no LocationMonitor instance is returned.
                lm?.promptTheUserToChangeLocationSettings(settingFragment.activity, MainActivity.REQUEST_CHECK_SETTINGS)

                // Updates start only when a camera is paired; the settings prompt above is shown
                // either way.
                if (settingFragment.app!!.hasPairingCamera()) {
                    //ペアリングカメラの場合のみ開始

                    //ロケーション送信開始
                    LocationUpdater.getInstance().start()
                }
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {/* nop */
    }

    override fun onTabReselected(tab: TabLayout.Tab) { /* nop */
    }
}
