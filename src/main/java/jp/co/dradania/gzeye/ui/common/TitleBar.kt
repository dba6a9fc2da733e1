/*
 * Toolbar that inflates R.layout.title_bar into itself and shows the title in that layout's
 * TextView, not in Toolbar's own title. onLayout moves the title's container so its centre sits at
 * the middle of the padded width. The navigation icon is kept as an enabled and a disabled pair,
 * and isNavigationEnabled chooses which one shows and whether navigation clicks reach the
 * listener. With the attribute constructor, the title and both icons can come from TitleBar XML
 * attributes.
 */
package jp.co.dradania.gzeye.ui.common

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar

import jp.co.dradania.gzeye.R

class TitleBar: Toolbar {
    private var titleView:TextView? = null
    private var enabledNavigationIcon:Drawable? = null
    private var disabledNavigationIcon:Drawable? = null
    var isNavigationEnabled = true
        set(value) {
            // The icon is refreshed only when the flag actually changes.
            if(field != value) {
                field = value
                updateNavigationIcon()
            }
        }

    /**
     * This constructor sets no icon pair, so no navigation icon shows until setNavigationIcon is
     * called.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.title_bar, this)
        titleView = findViewById<View>(R.id.titlebar_title) as TextView
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.title_bar, this)
        titleView = findViewById<View>(R.id.titlebar_title) as TextView

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
        try {
            titleView?.text = typedArray.getString(R.styleable.TitleBar_title)
            setNavigationIcon(
                    typedArray.getDrawable(R.styleable.TitleBar_enabledNavigationIcon),
                    typedArray.getDrawable(R.styleable.TitleBar_disabledNavigationIcon))
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            typedArray.recycle()
        }

    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Both constructors assign titleView before any layout can happen.
        val titleView = titleView!!
        val titleContainer = titleView.parent as View

        val titleContainerLeft = titleContainer.left
        val titleContainerTop = titleContainer.top
        val titleContainerRight = titleContainer.right
        val titleContainerBottom = titleContainer.bottom
        val availableWidth = width - paddingLeft - paddingRight
        // Example: width 400 with padding 16 on each side gives 368 available and a centre of 200;
        // a container at 60..260 has centre 160, so the offset is -40 and it moves to 100..300.
        val titleContainerCentre = paddingLeft + availableWidth / 2
        val titleContainerOriginalCentre = (titleContainerLeft + titleContainerRight) / 2
        val horizontalOffset = titleContainerOriginalCentre - titleContainerCentre
        // Only the horizontal position changes; top and bottom stay where Toolbar put them.
        titleContainer.layout(
                titleContainerLeft - horizontalOffset,
                titleContainerTop,
                titleContainerRight - horizontalOffset,
                titleContainerBottom)
    }

    override fun setTitle(resId: Int) {
        titleView?.setText(resId)
    }

    override fun setTitle(title: CharSequence) {
        titleView?.text = title

    }
    override fun getTitle(): CharSequence {
        // Gives an empty title when the TextView is missing.
        return titleView?.text ?: ""
    }

    override fun setNavigationIcon(resId: Int) {
        // One resource serves both states, so toggling isNavigationEnabled does not change the
        // icon.
        setNavigationIcon(resId, resId)
    }

    override fun setNavigationIcon(icon: Drawable?) {
        setNavigationIcon(icon, icon)
    }

    fun setNavigationIcon(enabledIconResId: Int, disabledIconResId: Int) {
        setNavigationIcon(getDrawable(enabledIconResId), getDrawable(disabledIconResId))
    }

    fun setNavigationIcon(enabledIcon: Drawable?, disabledIcon: Drawable?) {
        enabledNavigationIcon = enabledIcon
        disabledNavigationIcon = disabledIcon
        updateNavigationIcon()
    }

    override fun setNavigationOnClickListener(listener: View.OnClickListener?) {
        if(listener == null) {
            super.setNavigationOnClickListener(null)
        } else {
            // The listener is wrapped so clicks are ignored while navigation is disabled; the icon
            // still takes the touch.
            super.setNavigationOnClickListener({ v: View? ->
                if (isNavigationEnabled) {
                    listener.onClick(v)
                }
            })
        }
    }

    private fun getDrawable(resId: Int): Drawable? {
        return AppCompatResources.getDrawable(context, resId)
    }

    private fun updateNavigationIcon() {
        // The superclass setter is called directly, so the stored pair is not overwritten as the
        // one-argument override here would do.
        super.setNavigationIcon( if(isNavigationEnabled) enabledNavigationIcon else disabledNavigationIcon)
    }
}
