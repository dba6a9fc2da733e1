/*
 * Stand-in for androidx.percentlayout's PercentRelativeLayout: androidx.percentlayout:percentlayout
 * is not served here. It holds only what the app calls: LayoutParams.getPercentLayoutInfo() and
 * its heightPercent, which this layout applies for real, as a fraction of its own height, to the
 * child's height when it measures. A layout sets the start value with app:layout_heightPercent
 * (a fraction, e.g. "90%").
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams) {
                float percent = ((LayoutParams) params).mPercentLayoutInfo.heightPercent;
                if (percent >= 0 && height > 0) {
                    params.height = Math.round(height * percent);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class PercentLayoutInfo {
        /** Fraction of the parent's height; negative: not set. */
        public float heightPercent = -1f;
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private final PercentLayoutInfo mPercentLayoutInfo = new PercentLayoutInfo();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
                if ("layout_heightPercent".equals(attrs.getAttributeName(i))) {
                    String value = attrs.getAttributeValue(i).replace("%", "");
                    mPercentLayoutInfo.heightPercent = Float.parseFloat(value) / 100f;
                }
            }
        }

        public PercentLayoutInfo getPercentLayoutInfo() {
            return mPercentLayoutInfo;
        }
    }
}
