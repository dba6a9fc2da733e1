/*
 * Click listener whose handler ignores every click.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.view.View

internal object EmptyClickListener4 : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
