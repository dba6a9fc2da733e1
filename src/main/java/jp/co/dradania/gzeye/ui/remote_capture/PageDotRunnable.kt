/*
 * Applies one page's camera mode and recording mode after the delay set by PageDotListener, then
 * lowers the activity's shared pending counter.
 */
package jp.co.dradania.gzeye.ui.remote_capture

/**
 *
 * ページ切り替え後に撮影モードを変更するクラス。
 *
 */
internal class PageDotRunnable(private val listener: PageDotListener, private val page: Int, private val fragment: RemoteShotActivity.RemoteShotFragment?) : Runnable {
    /**
     * 選択されたページの撮影モードに変更し、未処理の変更が無くなったらシャッターを有効にします。
     *
     */
    override fun run() {
        listener.activity.changeRecMode(listener.activity.recModeItem[page].camMode , listener.activity.recModeItem[page].recMode);
        listener.activity.pendingRecModeChanges--;
        // Only the last of several queued changes re-enables the shutter image and button; with a
        // null fragment nothing is re-enabled.
        if (listener.activity.pendingRecModeChanges == 0) {
            fragment?.shutterImage?.isEnabled = true;
            fragment?.shutterButton?.isEnabled = true;
        }
    }
}
