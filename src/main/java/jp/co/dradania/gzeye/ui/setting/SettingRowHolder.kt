/*
 * Looks up the ten child views of one settings row once and keeps them as typed fields, so callers
 * can fill the row without repeated lookups. The row passed in must be non-null and must contain
 * every id used here, because each `as` cast of a null result throws while the holder is being
 * built.
 */
package jp.co.dradania.gzeye.ui.setting

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.PickerView

/**
 * 設定画面の1行分のViewを保持するホルダー
 */
class SettingRowHolder(row: View?)
{
    /**
     * The fields split into a button group (buttonLayout, detailButton, buttonDescriptionText) and
     * a picker group (pickerLayout, picker, left and right buttons, pickerDescriptionText), which
     * the row can show as alternatives.
     */
    val title: TextView = row?.findViewById<TextView>(R.id.title) as TextView
    val detailText: TextView = row?.findViewById<TextView>(R.id.detailText) as TextView
    val buttonLayout: LinearLayout = row?.findViewById<LinearLayout>(R.id.buttonLayout) as LinearLayout
    val detailButton: Button = row?.findViewById<Button>(R.id.detailButton) as Button
    val pickerLayout: LinearLayout = row?.findViewById<LinearLayout>(R.id.pickerLayout) as LinearLayout
    val picker: PickerView = row?.findViewById<PickerView>(R.id.picker) as PickerView
    val leftButton: ImageButton = row?.findViewById<ImageButton>(R.id.pickerLeftButton) as ImageButton
    val rightButton: ImageButton = row?.findViewById<ImageButton>(R.id.pickerRightButton) as ImageButton
    val buttonDescriptionText: TextView = row?.findViewById<TextView>(R.id.buttonDescriptionText) as TextView
    val pickerDescriptionText: TextView = row?.findViewById<TextView>(R.id.pickerDescriptionText) as TextView
}
