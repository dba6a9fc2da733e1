/*
 * Builds the rows of a settings list from a shared list of SettingItem objects. Each row shows a
 * title plus a detail text, a button or a tab-based picker, chosen by which of the item's fields
 * are non-empty. Button taps report the item's key through OnClickedListener. Picker tab changes
 * write the new index back into the item's selectItem and pass the item to
 * OnSelectedItemChangedListener. Both listeners are read at tap time, so they can be set after
 * rows are built.
 */
package jp.co.dradania.gzeye.ui.setting

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.google.android.material.tabs.TabLayout

import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.AppTheme
import jp.co.dradania.gzeye.ui.common.SettingItem

/**
 * The adapter keeps the caller's list and item objects rather than copies, so selectItem values
 * changed by the picker are visible to whoever supplied the list.
 */
class SettingListAdapter(context: Context, // 設定項目のリスト
                         private val mItemList: ArrayList<SettingItem>) : BaseAdapter() {

    // コンテキスト
    private val mContext: Context = context
    // インフレーター
    private val mIinflator: LayoutInflater = LayoutInflater.from(context)

    /** ボタンの要素にタップ時のリスナ設定 */
    private var mOnClickedListener: OnClickedListener? = null

    /** カウントを返す **/
    override fun getCount() = mItemList.size

    /** 項目を返す **/
    override fun getItem(position: Int) = mItemList[position]

    /** ビューを返す **/
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        var holder: SettingRowHolder

        // ビューを設定
        val view = mIinflator.inflate(R.layout.item_setting_row, parent, false)
        holder = SettingRowHolder(view)
        view.tag = holder
        holder.title.text = mItemList[position].title

        // Every optional section is hidden first and then shown only when its field is non-empty;
        // for example, an item with only detailText shows just its title and that text.
        allVisibilty(holder, View.GONE)

        // 設定項目の文字列あり
        if (mItemList[position].detailText.isNotEmpty()) {
            holder.detailText.visibility = View.VISIBLE
            holder.detailText.text = mItemList[position].detailText
        }

        // ボタンの文字列あり
        if (mItemList[position].detailButton.isNotEmpty()) {
            holder.buttonLayout.visibility = View.VISIBLE
            holder.detailButton.text = mItemList[position].detailButton
            holder.detailButton.setTextColor(AppTheme.getAppThemeColor(mContext))

            // The listener field is read when the tap happens, so it may be set after this row
            // exists; if none is set, the tap is ignored.
            holder.detailButton.setOnClickListener {
                mOnClickedListener?.onButtonClicked(mItemList[position].key)
            }

            // The same descriptionText is also placed under the picker further down, so an item
            // with both a button and a picker shows it twice.
            if (mItemList[position].descriptionText.isNotEmpty()) {
                holder.buttonDescriptionText.visibility = View.VISIBLE
                holder.buttonDescriptionText.text = mItemList[position].descriptionText
            }
        }

        // セレクトビューの要素あり
        if (mItemList[position].picker.isNotEmpty()) {
            holder.pickerLayout.visibility = View.VISIBLE

            // One tab is added per picker entry in iteration order, so a tab's position is the
            // entry's index, which is the value stored in selectItem.
            for (entry in mItemList[position].picker) {
                holder.picker.addTab(holder.picker.newTab().setText(entry.value))
            }

            holder.picker.selectEnable(mItemList[position].enable)
            // The initial tab is selected before the listener below is attached, so restoring the
            // saved selection does not send a change notification.
            holder.picker.setSelectedItem(mContext as Activity, mItemList[position].selectItem)

            holder.picker.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {}
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Only a real change is stored and reported; with selectItem 1, selecting tab
                    // 2 stores 2 and notifies, while reselecting the current tab does nothing.
                    if (mItemList[position].selectItem != tab.position) {
                        mItemList[position].selectItem = tab.position

                        // アイテム変更の通知を投げる
                        mOnSelectedItemChangedListener?.onSelectedItemChanged(mItemList[position])
                    }
                }
            })

            // 設定項目の説明文あり
            if (mItemList[position].descriptionText.isNotEmpty()) {
                holder.pickerDescriptionText.visibility = View.VISIBLE
                holder.pickerDescriptionText.text = mItemList[position].descriptionText
            }

            holder.leftButton.setOnClickListener{
                holder.picker.selectDownItem(mContext as Activity)
            }
            holder.rightButton.setOnClickListener{
                holder.picker.selectUpItem(mContext as Activity)
            }
        }

        return view
    }

    /** 全要素の表示状態をまとめて設定する */
    private fun allVisibilty(inHolder: SettingRowHolder, inVisibility: Int) {
        inHolder.detailText.visibility = inVisibility
        inHolder.buttonLayout.visibility = inVisibility
        inHolder.buttonDescriptionText.visibility = inVisibility
        inHolder.pickerLayout.visibility = inVisibility
        inHolder.pickerDescriptionText.visibility = inVisibility
    }

    /**
     * ボタンタップ通知のリスナ定義
     */
    interface OnClickedListener {
        fun onButtonClicked(key: String)
    }

    /**
     * ボタンタップのリスナをセットする
     */
    fun setOnClickedListener(inListener: OnClickedListener) {
        mOnClickedListener = inListener
    }

    /**
     * アイテム変更通知のリスナ定義
     */
    interface OnSelectedItemChangedListener {
        fun onSelectedItemChanged(item: SettingItem)
    }

    /** アイテム変更のリスナ設定 */
    private var mOnSelectedItemChangedListener: OnSelectedItemChangedListener? = null

    /**
     * アイテム変更のリスナをセットする
     */
    fun setPickerViewOnSelectedItemChangedListener(inListener: OnSelectedItemChangedListener) {
        mOnSelectedItemChangedListener = inListener
    }

    /** ID **/
    override fun getItemId(position: Int): Long {
        // The position doubles as the ID, so IDs follow list order rather than the items
        // themselves.
        return position.toLong()
    }

    companion object {
        /** 定数 TAG **/
        private val TAG: String = SettingListAdapter::class.java.simpleName
    }
}
