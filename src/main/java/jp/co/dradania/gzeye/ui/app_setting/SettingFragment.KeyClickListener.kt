/*
 * Routes a settings-list button press to the fragment's nextEvent. For five keys that lead to
 * another action, it first shows an apply/discard/cancel dialog when checkChangeItem reports
 * pending edits.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.util.Log
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.change_device.SettingListAdapter

/**
 * アイテムクリック
 */
internal class KeyClickListener(private val settingFragment: SettingFragment) : SettingListAdapter.OnClickedListener {
    override fun onButtonClicked(key: String) {
        Log.i(SettingFragment.TAG, "onButtonClicked click key=" + key)

        // Only these keys can trigger the prompt; any other key goes straight to nextEvent even
        // with unsaved edits.
        val changeKey = arrayOf(SettingFragment.KEY_CAMERA_REGISTER, SettingFragment.KEY_CAMERA_CANCEL, SettingFragment.KEY_FORMAT, SettingFragment.KEY_RESET, SettingFragment.KEY_CHANGE_PASSWORD)

        // Because && short-circuits, checkChangeItem is evaluated only for keys in the list.
        if (changeKey.contains(key) && settingFragment.checkChangeItem()) {
            //設定値の変更を保存するか否かを選択してもらう
            val alertDialog = AlertDialogFragment.newInstance()
            alertDialog.setMessage(R.string.do_you_want_to_apply_or_discard_setting_changes_you_have_made_up_to_this_point)

            alertDialog.setPositiveButton(R.string.apply)

            // Apply saves before calling nextEvent, so the next action starts from the saved
            // settings.
            alertDialog.setPositiveButtonListener { dialog, which ->
                //設定値の反映
                settingFragment.save()
                settingFragment.nextEvent(key)
            }

            alertDialog.setNegativeButton(R.string.discard)

            // Discard skips save and continues, leaving the edits unapplied.
            alertDialog.setNegativeButtonListener { dialog, which ->
                settingFragment.nextEvent(key)
            }

            alertDialog.setNeutralButton(R.string.cancel)

            // Cancel does nothing: no save, no nextEvent, and the edits remain on screen.
            alertDialog.setNeutralButtonListener { dialog, which ->
                //cancel
            }

            //確認ダイアログを表示
            alertDialog.showAlert(settingFragment.activity)

        } else {
            settingFragment.nextEvent(key)
        }
    }

}
