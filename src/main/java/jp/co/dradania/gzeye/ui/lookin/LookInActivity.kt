/*
 * Nested helpers for an image-browsing activity: Runnables that the activity posts to do UI work,
 * completion callbacks that run after copy, delete or protect operations, and a listener that
 * rebuilds the toolbar menu. ImagePushPhaseRunnable carries the image push flow. Before COMPLETE
 * it refreshes the progress HUD. At COMPLETE it either reports a missing-date error or waits on a
 * background thread until transcoding stops, then calls onImagePushCompleted. The helpers share
 * activity state through outer or explicit references: isWaitingImagePushCompleted, isTranscoding,
 * needDisconnect and the action menu view.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.AsyncTask
import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.camera.params.Cause
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.ThreadUtil
import jp.co.dradania.gzeye.R
import kotlin.jvm.internal.Ref

class LookInActivity : FragmentActivity() {

    /**
     * Callback run once an operation finishes; the handlers below use it to end the action mode
     * and then optionally reload or alert.
     */
    interface CopyCompletionHandler {
        /**
         * 完了時の処理。
         */
        fun onCompleted()
    }

    /**
     * Stateless no-op for callers that need no follow-up after completion.
     */
    object CopyCompletionHandlerEmpty : CopyCompletionHandler {
        override fun onCompleted() {
            // 処理なし。
        }
    }

    // 受信したメッセージをActivityへ渡す。
    internal class ConnectionSeqenceReceiverRunnable
        (private val outer: LookInActivity,
         private val theMessage: Int,
         private val inIntent: Intent?
    ) : Runnable{
        // Hands the message code and the possibly null intent to the activity unchanged.
        override fun run() {
            this.outer.onReceiveConnectionSeqenceMessage(this.theMessage, this.inIntent)
        }
    }

    /**
     * グリッドの各セルタッチ時のフィルタ。
     * セルが可視状態でクリック可能な場合(表示されているセル)にタッチと見なします。
     */
    internal object GridViewCellTouchedFilter : (View) -> Boolean {
        /**
         * Both checks must pass, so a cell that is visible but not clickable is not counted as
         * touched.
         */
        override fun invoke(v: View): Boolean = v.visibility == View.VISIBLE && v.isClickable
    }

    internal class SetNewThumbnailAnimationVisibilityRunnable(
        private val newThumbnailAnimation: CellAnimation,
        private val isVisible: Boolean
    ) : Runnable  {

        override fun run() {
            this.newThumbnailAnimation.setVisible(this.isVisible)
            // 非表示にする場合はリソースを解放する。
            if(!this.isVisible) {
                // Resources are freed only when hiding; showing keeps them so the animation can
                // play.
                this.newThumbnailAnimation.release()
            }
        }
    }

    internal class FinishActionModeRunnable(private val inMode: ActionMode?) : Runnable {
        override fun run() {
            // A null mode is ignored.
            this.inMode?.finish()
        }
    }

    /**
     * All four ActionMode.Callback methods return false. Returning false from onCreateActionMode
     * aborts creating the mode, so only the helpers and the destroy hook do real work.
     */
    internal inner class MultiChoiceModeListenerCallback : ActionMode.Callback {

        /**
         * UIスレッドでActionModeを終了する。
         * @param inMode ActionMode
         */
        open fun finishActionMode(inMode: ActionMode?) {
            // Posting to the UI thread lets completion handlers call this from whatever thread
            // finishes the operation.
            this@LookInActivity.runOnUiThread(FinishActionModeRunnable(inMode))
        }

        /**
         * 完了時にActionModeを終了するハンドラ。
         */
        inner class FinishActionModeHandler(private val inMode: ActionMode?) : CopyCompletionHandler {
            override fun onCompleted() {
                finishActionMode(inMode)
            }
        }

        /**
         * ダイアログのボタン押下時に選択画像を削除する。
         */
        inner class DeleteImageClickListener(private val inMode: ActionMode?) : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                // Deletes the currently checked files. On completion the mode always ends, but the
                // visible area reloads only when isThumbnailFile() is true.
                this@LookInActivity.deleteImage(getCheckedFileInfos(), object : CopyCompletionHandler {
                    override fun onCompleted() {
                        finishActionMode(inMode)
                        if (!this@LookInActivity.isThumbnailFile()) {
                            return
                        }
                        this@LookInActivity.reloadVisibleArea()
                    }
                })
            }
        }

        /**
         * 完了時にActionModeを終了し、保護された画像があった場合はアラートを表示する。
         */
        inner class ProtectCompletionHandler(
            private val inMode: ActionMode?,
            private val isProtect: Ref.BooleanRef
        ) : CopyCompletionHandler {
            override fun onCompleted() {
                finishActionMode(inMode)
                // Because isProtect is a shared Ref.BooleanRef, its value is read at completion
                // time, after the operation may have set it. True shows the read-only-cancelled
                // alert.
                if (isProtect.element) {
                    this@LookInActivity.showReadOnlyCancelledAlert()
                }
            }
        }

        // CallBack
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            return false
        }

        /**
         * Read on the UI thread when the action mode is destroyed; true restores the non-edit
         * toolbar.
         */
        var needSetToolbarNonEditMode = false;
        override fun onDestroyActionMode(mode: ActionMode?) {
            // The flag is checked inside the posted Runnable, so its value at run time decides the
            // outcome.
            this@LookInActivity.runOnUiThread( object : Runnable {
                override fun run() {
                    if (needSetToolbarNonEditMode) {
                        this@LookInActivity.setupToolBar(false)
                    }
                }
            })
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }
    }

    companion object {
        /**
         * No-op button listener for dialogs that need no action.
         */
        object DialogNoFilesListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // 処理なし。
            }
        }

        /**
         * No-op listener for cancel buttons.
         */
        object DialogCancelListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // 処理なし。
            }
        }
    }

    internal class SetViewValueStartRunnable(private val loadingAnimation: AnimationDrawable) : Runnable {
        override fun run() {
            // Wrapped in a Runnable so the start can be posted to the UI thread.
            loadingAnimation.start()
        }
    }

    internal class SetViewValueStopRunnable(private val loadingAnimation: AnimationDrawable) : Runnable {
        override fun run() {
            // Counterpart of SetViewValueStartRunnable, stopping the same drawable.
            loadingAnimation.stop()
        }
    }

    internal class ErrorDialogReturnTopRunnable
    (private val activity: LookInActivity,
     @StringRes private val resId: Int):Runnable
    {
        override fun run() {
            // Shows a warning with an empty title and the resId message. The button sets
            // needDisconnect before finish(), so the flag is already true when the activity
            // finishes.
            AlertUtil.warningAlert(this.activity, "", this.activity.getString(resId)) { _, _ ->
                this.activity.needDisconnect = true
                this.activity.finish()
            }
        }
    }

    private inner class ImagePushPhaseRunnable
    (private val inPhase: ImagePushManager.Phase,
     private val theTitleResID: Ref.IntRef,
     private val theMessage: String,
     private val theError: ImagePushManager.Error?,
     private val theCause: Cause,
     private val theTransferType: ImagePushTransferType,
     private val isExistsFilesGeoTagSaved: Boolean
    ) : Runnable {
        // Three cases. Before COMPLETE, the HUD shows theTitleResID.element as read now. At
        // COMPLETE with IMAGE_NO_DATE, the HUD closes and an error alert appears. Any other
        // COMPLETE waits for transcoding off the UI thread.
        override fun run() {
            // 進捗更新。
            if (inPhase !== ImagePushManager.Phase.COMPLETE) {
                // プッシュ完了処理終了していない場合のみ
                this@LookInActivity.showCopyingHud(theTitleResID.element, theMessage)
            } else if (theError === ImagePushManager.Error.IMAGE_NO_DATE) {
                // 撮影日時指定なし。
                this@LookInActivity.dismissCopyingHud()
                this@LookInActivity.showOperationErrorAlert(false)
            } else {
                // 動画変換の終了待ち。
                object : AsyncTask<Void, Int, Void>() {

                    override fun onProgressUpdate(vararg progress: Int?) {
                        // 処理なし。
                    }

                    /**
                     * When theCause is canceled this returns at once without setting the waiting
                     * flag. onPostExecute still runs and reports completion.
                     */
                    override fun doInBackground(vararg inParams: Void): Void? {
                        // キャンセルが要求されたなら終了。
                        if (this@ImagePushPhaseRunnable.theCause.isCanceled) {
                            return null
                        }

                        // プッシュ完了待ち状態。
                        this@LookInActivity.isWaitingImagePushCompleted = true

                        // For video, this first polls every 250 ms until transcoding begins or
                        // isTranscodingEndOrFail() is true, so the next loop cannot pass before
                        // transcoding starts. Example: if transcoding starts 600 ms in, checks at
                        // 0, 250 and 500 fail, the check at 750 passes, and polling continues at 1
                        // s.
                        if (this@LookInActivity.isVideo) {
                            while (!this@LookInActivity.isTranscoding) {
                                if (this@LookInActivity.isTranscodingEndOrFail()) {
                                    // トランスコード失敗時or全て終了時はループ脱出。
                                    break
                                }

                                // 変換開始待ち。
                                ThreadUtil.sleep(250)
                            }
                        }

                        // 終わるのを待つ。
                        while (this@LookInActivity.isTranscoding) {
                            ThreadUtil.sleep(1000)
                        }
                        return null
                    }

                    /**
                     * Runs on the UI thread after doInBackground. It clears the waiting flag
                     * before onImagePushCompleted receives the saved type, cause and geotag
                     * result.
                     */
                    override fun onPostExecute(inParam: Void?) {
                        // プッシュ完了待ち状態の解除。
                        this@LookInActivity.isWaitingImagePushCompleted = false

                        this@LookInActivity.onImagePushCompleted(
                            this@ImagePushPhaseRunnable.theTransferType,
                            this@ImagePushPhaseRunnable.theCause,
                            this@ImagePushPhaseRunnable.isExistsFilesGeoTagSaved)
                    }
                }.execute()
            }
        }
    }

    /**
     * ToolBar表示のアニメーションリスナ
     */
    private class SetupToolBarAnimationListener(
        private val activity: LookInActivity,
        private val isEditMode: Boolean
    ) : Animation.AnimationListener {
        // Animation.AnimationListener
        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

        /**
         * The menu is rebuilt only after the toolbar animation ends. clear() precedes inflate so
         * items from the previous mode do not pile up.
         */
        override fun onAnimationEnd(animation: Animation?) {
            // toolbar menuの再生成。
            val menu = this.activity.actionMenuView?.menu;
            menu?.clear()
            val inflation = this.activity.menuInflater;
            inflation.inflate( if(this.isEditMode)  R.menu.menu_lookin_edit_mode else R.menu.menu_lookin, this.activity.actionMenuView?.menu)

            // Only the non-edit menu gets the custom action view on to_remote_btn. API 26+ calls
            // MenuItem.setActionView directly; older versions go through MenuItemCompat.
            if (!this.isEditMode) {
                // カスタムのActionViewを設定する。
                var MI = this.activity.actionMenuView?.menu?.findItem(R.id.to_remote_btn);
                @Suppress("DEPRECATION")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    MI?.setActionView(R.layout.item_toolbar_icon);
                }
                else {
                    MenuItemCompat.setActionView(MI, R.layout.item_toolbar_icon);
                }

                // toolbar menuの生成終了後。
                val toRemoteButton = this.activity.findViewById(R.id.toRemote) as ImageView;
                toRemoteButton.setOnClickListener() {
                    this.activity.touchedToRemote();
                };

            }
            // The slide-up plays after the menu is rebuilt; with a null toolbar no animation
            // starts.
            val animationWindow = AnimationUtils.loadAnimation(this.activity, R.anim.modal_up);
            this.activity.toolbar?.startAnimation(animationWindow);
        }
    }

}
