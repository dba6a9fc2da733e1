/*
 * A TabLayout used as a horizontal picker, where each tab's position is the option index. The
 * Activity-taking methods post to the UI thread and call the matching Direct method, so they can
 * be used from any thread. The Direct methods select tabs at once through Tab.select(), so
 * selection listeners fire as they do for a touch. The force-selected flag is only stored here,
 * for listeners that read it.
 */
package jp.co.dradania.gzeye.ui.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * 横並びの選択肢ピッカー. タブの位置がそのまま選択肢のインデックスになる.
 * 選択は TabLayout の OnTabSelectedListener で通知される.
 */
public class PickerView extends TabLayout {
    /**
     * Set and cleared by callers; nothing in this class reads it.
     */
    private boolean mIsForceSelected = false;

    public PickerView(Context inContext) {
        super(inContext);
    }

    public PickerView(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);
    }

    public PickerView(Context inContext, AttributeSet inAttrs, int inDefStyleAttr) {
        super(inContext, inAttrs, inDefStyleAttr);
    }

    /** 選択肢の数 */
    public int count() {
        return getTabCount();
    }

    /** 選択中のインデックス (未選択は -1) */
    public int getSelectedItem() {
        return getSelectedTabPosition();
    }

    /** 選択済みのタブを選び直したことを、再選択リスナーに選択として扱わせるためのフラグ */
    public boolean isForceSelected() {
        return mIsForceSelected;
    }

    public void setForceSelected(boolean inForceSelected) {
        mIsForceSelected = inForceSelected;
    }

    /** ピッカーと各タブの操作可否を切り替える */
    public void selectEnable(boolean inEnabled) {
        // The tab views are disabled one by one as well, because disabling the TabLayout alone
        // does not stop taps on its tabs.
        setEnabled(inEnabled);
        for (int i = 0; i < getTabCount(); i++) {
            Tab theTab = getTabAt(i);
            if (theTab != null) {
                theTab.view.setEnabled(inEnabled);
            }
        }
    }

    /** UIスレッドでインデックスを選択する */
    public void setSelectedItem(Activity inActivity, final int inIndex) {
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise posts
        // it.
        inActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSelectedItemDirect(inIndex);
            }
        });
    }

    /** インデックスを直ちに選択する. 範囲外は無視する */
    public void setSelectedItemDirect(int inIndex) {
        Tab theTab = getTabAt(inIndex);
        if (theTab != null) {
            theTab.select();
        }
    }

    /** ひとつ前の選択肢へ (左ボタン) */
    public void selectDownItem(Activity inActivity) {
        inActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectDownItemDirect();
            }
        });
    }

    /** ひとつ後の選択肢へ (右ボタン) */
    public void selectUpItem(Activity inActivity) {
        inActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectUpItemDirect();
            }
        });
    }

    public void selectDownItemDirect() {
        moveSelection(-1);
    }

    public void selectUpItemDirect() {
        moveSelection(1);
    }

    /** 操作不可の間は動かさない. 両端で止まる */
    private void moveSelection(int inDelta) {
        // Does nothing while disabled or with no tabs, which also keeps the bound below from being
        // -1.
        if (!isEnabled() || getTabCount() == 0) {
            return;
        }
        // Clamped to the ends. With three tabs and index 2 selected, +1 gives min(2, 3) = 2, so
        // nothing changes. With nothing selected (-1), +1 gives index 0 and -1 gives max(0, -2) =
        // 0, so either button selects the first tab.
        int theIndex = Math.max(0, Math.min(getTabCount() - 1, getSelectedTabPosition() + inDelta));
        // Skips re-selecting the current tab, so no reselect callback fires at an end.
        if (theIndex != getSelectedTabPosition()) {
            setSelectedItemDirect(theIndex);
        }
    }
}
