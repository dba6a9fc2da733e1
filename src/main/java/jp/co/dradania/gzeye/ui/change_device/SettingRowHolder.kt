/*
 * Looks up the views of one settings row once, so SettingListAdapter can fill them in without
 * repeated findViewById calls; the adapter also stores it as the row's tag.
 */
package jp.co.dradania.gzeye.ui.change_device

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.PickerView

/**
 * row must contain every listed id: a null row or a missing view yields null, and the non-null
 * cast then throws during construction.
 */
internal class SettingRowHolder(row: View?) {
    val title : TextView = row?.findViewById(R.id.title) as TextView
    val detailText : TextView = row?.findViewById(R.id.detailText) as TextView
    val buttonLayout : LinearLayout = row?.findViewById(R.id.buttonLayout) as LinearLayout
    val detailButton : Button = row?.findViewById(R.id.detailButton) as Button
    val pickerLayout : LinearLayout = row?.findViewById(R.id.pickerLayout) as LinearLayout
    val picker : PickerView = row?.findViewById(R.id.picker) as PickerView
    val leftButton : ImageButton = row?.findViewById(R.id.pickerLeftButton) as ImageButton
    val rightButton : ImageButton = row?.findViewById(R.id.pickerRightButton) as ImageButton
    val buttonDescriptionText : TextView = row?.findViewById(R.id.buttonDescriptionText) as TextView
    val pickerDescriptionText : TextView = row?.findViewById(R.id.pickerDescriptionText) as TextView
}
