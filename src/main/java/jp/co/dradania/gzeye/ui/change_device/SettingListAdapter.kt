/*
 * Builds one settings row per SettingItem and shows a title plus a text line, a button or a tab
 * picker, depending on which item fields are non-empty. getView inflates a fresh row and wraps it
 * in a SettingRowHolder. It hides every optional section, then reveals only those the item fills.
 * Button taps and tab changes go to two optional listeners. A tab change also writes the new tab
 * index into the item's selectItem, so the caller's list is changed in place.
 */
package jp.co.dradania.gzeye.ui.change_device

import android.app.Activity
import android.content.Context
import android.support.design.widget.TabLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.AppTheme
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.SettingItem

/**
 * Keeps the caller's ArrayList itself rather than a copy, so selectItem updates made here are
 * visible to whoever owns the list.
 */
class SettingListAdapter(context: Context, itemList: ArrayList<SettingItem>) : BaseAdapter() {
    companion object {
        private val TAG = "SettingListAdapter"
    }
    
    interface OnClickedListener {
        fun onButtonClicked(key : String)
    }

    interface OnSelectedItemChangedListener {
        fun onSelectedItemChanged(item : SettingItem)
    }
    
    private val mContext : Context = context
    private val mIinflator : LayoutInflater = LayoutInflater.from(context)
    private val mItemList = itemList
    /**
     * Both listeners are null until their setters run, and events before that are dropped;
     * handlers read these fields at click time, so rows built earlier still report to a listener
     * set later.
     */
    private var mOnClickedListener: OnClickedListener? = null
    private var mOnSelectedItemChangedListener: OnSelectedItemChangedListener? = null
    
    override fun getView(position: Int, convertView : View?, parent: ViewGroup): View? {
        val root = mIinflator.inflate(R.layout.item_setting_row, parent, false)
        val holder = SettingRowHolder(root)
        root.tag = holder
        
        holder.title.text = mItemList[position].title
        
        // Hiding everything first leaves only the title for an item whose detailText, detailButton
        // and picker are all empty.
        allVisibilty(holder, View.GONE)
        if (mItemList[position].detailText.isNotEmpty()) {
            //テキスト表示
            holder.detailText.visibility = View.VISIBLE
            holder.detailText.text = mItemList[position].detailText
        }
        if (mItemList[position].detailButton.isNotEmpty()) {
            //ボタン表示
            holder.buttonLayout.visibility = View.VISIBLE
            holder.detailButton.text = mItemList[position].detailButton
            holder.detailButton.setTextColor(AppTheme.getAppThemeColor(mContext))
            holder.detailButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (mOnClickedListener != null) {
                        // Reports the item's key rather than its position, so the receiver need
                        // not know row order.
                        mOnClickedListener!!.onButtonClicked(mItemList[position].key)
                    }
                }
            })
            // descriptionText feeds both description views, so an item with a button and a picker
            // shows the same text twice.
            if (mItemList[position].descriptionText.isNotEmpty()) {
                //ボタンの説明テキスト表示
                holder.buttonDescriptionText.visibility = View.VISIBLE
                holder.buttonDescriptionText.text = mItemList[position].descriptionText
            }
        }
        if (mItemList[position].picker.isNotEmpty()) {
            //ピッカー表示
            holder.pickerLayout.visibility = View.VISIBLE
            // Tabs follow the map's iteration order, and the tab index, not the entry key, is what
            // lands in selectItem: with three entries, choosing the third stores 2.
            for (entry in mItemList[position].picker.entries) {
                holder.picker.addTab(holder.picker.newTab().setText(entry.value))
            }
            holder.picker.selectEnable(mItemList[position].enable)
            // The saved selection is applied before the tab listener exists, so restoring it
            // notifies no one; mContext must be an Activity here or the cast throws.
            holder.picker.setSelectedItem(mContext as Activity, mItemList[position].selectItem)
            holder.picker.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Equal indices are skipped, so selecting the tab that is already stored
                    // raises no change event.
                    if (mItemList[position].selectItem != tab.position) {
                        mItemList[position].selectItem = tab.position
                        if (mOnSelectedItemChangedListener != null) {
                            mOnSelectedItemChangedListener!!.onSelectedItemChanged(mItemList[position])
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })
            if (mItemList[position].descriptionText.isNotEmpty()) {
                //ピッカーの説明テキスト表示
                holder.pickerDescriptionText.visibility = View.VISIBLE
                holder.pickerDescriptionText.text = mItemList[position].descriptionText
            }
            // If stepping down or up selects a tab, the listener above records it in selectItem.
            holder.leftButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    holder.picker.selectDownItem(mContext as Activity)
                }
            })
            holder.rightButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    holder.picker.selectUpItem(mContext as Activity)
                }
            })
        }
        return root
    }

    override fun getItem(position: Int): Any {
        return mItemList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mItemList.size
    }
    
    /* いったん全て非表示にする */
    private fun allVisibilty(inHolder : SettingRowHolder, inVisibility : Int) {
        //テキスト表示
        inHolder.detailText.visibility = inVisibility
        //ボタン表示
        inHolder.buttonLayout.visibility = inVisibility
        //ボタンの説明テキスト表示
        inHolder.buttonDescriptionText.visibility = inVisibility
        //ピッカー表示
        inHolder.pickerLayout.visibility = inVisibility
        //ピッカーの説明テキスト表示
        inHolder.pickerDescriptionText.visibility = inVisibility
    }

    /* ボタンクリックリスナー */
    fun setOnClickedListener(inListener : OnClickedListener) {
        // Replaces any earlier listener; only one receives button taps.
        mOnClickedListener = inListener
    }
    
    /* ピッカー選択変更リスナー */
    fun setPickerViewOnSelectedItemChangedListener(inListener : OnSelectedItemChangedListener) {
        mOnSelectedItemChangedListener = inListener
    }    
}
