/*
 * Adapts a Kotlin lambda to a dialog button listener, ignoring the dialog and the button index.
 */
package jp.co.dradania.gzeye.ui

import android.content.DialogInterface

internal class CancelButtonClickListener(
        private val onCancelClicked: () -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        onCancelClicked()
    }
}
