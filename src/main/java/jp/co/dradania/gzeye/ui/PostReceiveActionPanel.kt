/*
 * Shows the choice dialog offered after images arrive from the camera and carries out the chosen
 * action. Helper.prepareItems queries ImagePushProvider in the background for rows in the
 * IMAGE_CLOSE phase, turns the cursor into Image objects through imageItemsFromCursor and passes
 * the list to an ItemsPreparedHandler. show builds the ActionItemInfo list, numbering entries by
 * dialog position according to the Scene preferences, and displays it in an AlertDialogFragment. A
 * click is matched back to its entry by index, and that entry's handler does the work (album
 * upload, Scene launch, share intent). Handlers report the resulting ActionType to the caller's
 * listener, always posted through runOnUiThread.
 */
package jp.co.dradania.gzeye.ui

import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider
import jp.co.dradania.exilimcore.externalapp.scene.Scene
import jp.co.dradania.exilimcore.externalapp.scene.SceneAlbumApi
import jp.co.dradania.exilimcore.externalapp.scene.SceneAlbumManager
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.exilimcore.util.MediaStoreUtil
import jp.co.dradania.gzeye.R

/**
 * Dialog panel class representing options panel launched after receiving of image(s).
 */
class PostReceiveActionPanel(
        private val images: List<Image>,
        private val activity: FragmentActivity,
        private val isReturnToTop: Boolean) {
    /**
     * Outcomes reported to ActionSelectedListener; CANCEL is also reported when the Scene album
     * picker returns no album.
     */
    enum class ActionType {
        CANCEL,
        SHARE_BY_SCENE,
        PREVIEW_BY_SCENE,
        PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND,
        SEND_TO_SNS
    }

    /**
     * Interface declaration with method to be notified on item selection.
     */
    fun interface ActionSelectedListener {
        /**
         * Called through runOnUiThread, so it runs on the activity's main thread.
         */
        fun onActionSelected(inActionType: ActionType)
    }

    /**
     * Interface to receive prepared items.
     */
    fun interface ItemsPreparedHandler {
        fun onItemsPrepared(inImages: List<Image>)
    }

    /**
     * Information entity class of selectable options item representation.
     */
    class ActionItemInfo(val index: Int, val menuItemStrResID: Int, private val actionHandler: ActionHandler) {
        /**
         * Runs the work behind one dialog entry and decides which ActionType to report.
         */
        interface ActionHandler {
            fun onAction(inListener: ActionSelectedListener)
        }

        /**
         * index is the entry's position in the dialog list, which the click handler in show
         * compares against the clicked position.
         */
        fun performAction(inListener: ActionSelectedListener) {
            actionHandler.onAction(inListener)
        }
    }

    /**
     * Container class for image data.
     */
    class Image(private val context: Context, inCursor: Cursor) {
        companion object {
            /**
             * A row is kept only if it has a mime_type and at least one of uri or file_path;
             * imageItemsFromCursor skips every other row.
             */
            fun isValid(inCursor: Cursor): Boolean {
                return (inCursor.getString(inCursor.getColumnIndex("uri")) != null
                        || inCursor.getString(inCursor.getColumnIndex("file_path")) != null)
                        && inCursor.getString(inCursor.getColumnIndex("mime_type")) != null
            }
        }

        /**
         * Null when the row's uri column is null, which makes localPath and the share code fall
         * back to the file path.
         */
        val uri: Uri?
        val fileName: String
        val isVideo: Boolean
        private val filePath: String

        /**
         * Worked out on every read: with a uri it asks MediaStoreUtil for the DATA column of that
         * content, otherwise it returns file_path, which is empty when that column was null.
         */
        val localPath: String
            get() = if (uri != null) MediaStoreUtil.getMediaContentPath(uri, MediaStore.MediaColumns.DATA, context) else filePath

        init {
            val uriStr = inCursor.getString(inCursor.getColumnIndex("uri"))
            uri = uriStr?.let { Uri.parse(it) }
            // An empty string stands in for a null file_path, so fileName is also empty for rows
            // that only have a uri.
            filePath = inCursor.getString(inCursor.getColumnIndex("file_path")) ?: ""
            fileName = File(filePath).name
            isVideo = MediaStoreUtil.isVideoType(inCursor.getString(inCursor.getColumnIndex("mime_type")))
        }

        override fun toString(): String {
            return javaClass.simpleName + "[" + uri + ", " + filePath + "]"
        }
    }

    /**
     * Helper class for Image entities creation.
     */
    class Helper(inContentResolver: ContentResolver, private val context: Context, private val itemsPreparedHandler: ItemsPreparedHandler?) : AsyncQueryHandler(inContentResolver) {
        companion object {

            /**
             * The query runs on AsyncQueryHandler's worker thread with token 0 and cookie 0,
             * selecting rows whose phase equals the integer value of IMAGE_CLOSE; results arrive
             * in onQueryComplete.
             */
            fun prepareItems(inContentResolver: ContentResolver, inContext: Context, inItemsPreparedHandler: ItemsPreparedHandler) {
                val helper = Helper(inContentResolver, inContext, inItemsPreparedHandler)
                val projection = arrayOf("file_path", "uri", "mime_type")
                val selectionArgs = arrayOf(ImagePushManager.Phase.IMAGE_CLOSE.intValue().toString())
                helper.startQuery(0, 0, ImagePushProvider.getContentURI(), projection, "phase=?", selectionArgs, null)
            }
        }

        override fun onQueryComplete(inToken: Int, inCookie: Any, inCursor: Cursor?) {
            super.onQueryComplete(inToken, inCookie, inCursor)
            // The cursor can be closed right after this because each Image copies its column
            // values in init.
            val result = imageItemsFromCursor(context, inCursor)
            inCursor?.close()
            itemsPreparedHandler?.onItemsPrepared(result)
        }
    }

    companion object {
        private val TAG = PostReceiveActionPanel::class.java.simpleName
        private val MIME_TYPE_JPEG = "image/jpeg"
        private val MIME_TYPE_VIDEO = "video/mp4"

        /**
         * Reserves room for every row, then walks from the first row and keeps only valid ones; an
         * empty cursor gives an empty list. Example: three rows, one with neither uri nor
         * file_path, give a list of two.
         */
        fun imageItemsFromCursor(inContext: Context, inCursor: Cursor?): List<Image> {
            val result = ArrayList<Image>(inCursor!!.count)
            if (inCursor.moveToFirst()) {
                do {
                    if (Image.isValid(inCursor)) {
                        result.add(Image(inContext, inCursor))
                    }
                }
                while (inCursor.moveToNext())
            }
            return result
        }
    }

    /**
     * Filled by show; each entry's index equals its position in the dialog's item array.
     */
    private val actionItemInfos = ArrayList<ActionItemInfo>()

    /**
     * Entry numbering depends on preferences. With Scene launching on and the Scene API available:
     * share 0, preview 1, SNS 2, cancel 3. With Scene launching off: SNS 0, cancel 1. The cancel
     * entry takes startIndex without incrementing, being last.
     */
    fun show(isExistsFilesGeoTagSaved: Boolean, inListener: ActionSelectedListener) {
        var startIndex = 0
        if (SceneAlbumManager.Prefs.getIsLaunchSceneApplication()) {
            if (SceneAlbumApi.isAvailable()) {
                actionItemInfos.add(ActionItemInfo(startIndex++, R.string.share_photo_in_scene, object : ActionItemInfo.ActionHandler { override fun onAction(inListener: ActionSelectedListener) { selectedShareByScene(inListener) } }))
            }
            actionItemInfos.add(ActionItemInfo(startIndex++, R.string.preview_photo_in_scene, object : ActionItemInfo.ActionHandler { override fun onAction(inListener: ActionSelectedListener) { selectedPreviewBySceneApp(inListener) } }))
        }
        actionItemInfos.add(ActionItemInfo(startIndex++, R.string.send_to_sns, object : ActionItemInfo.ActionHandler { override fun onAction(inListener: ActionSelectedListener) { selectedSnedToSNS(inListener) } }))
        // isReturnToTop only changes this entry's label, from cancel to back; both report CANCEL.
        actionItemInfos.add(ActionItemInfo(startIndex, if (isReturnToTop) R.string.back else R.string.cancel, object : ActionItemInfo.ActionHandler { override fun onAction(inListener: ActionSelectedListener) { selectedCancel(inListener) } }))

        val actionItemStrings = ArrayList<CharSequence>()
        for (info in actionItemInfos) {
            actionItemStrings.add(activity.getString(info.menuItemStrResID))
        }
        var dialogTitle = activity.getString(R.string.transfer_complete)
        // Appends the geotag note in parentheses to the title when geotagged files were saved.
        if (isExistsFilesGeoTagSaved) {
            dialogTitle += " (" + activity.getString(R.string.with_geo_tag) + ")"
        }
        val alertDialogFragment = AlertDialogFragment.newInstance()
        alertDialogFragment.setTitle(dialogTitle)
        // inWhich is the clicked position; the dialog is dismissed before the matching handler
        // runs.
        alertDialogFragment.setItems(actionItemStrings.toTypedArray(), DialogInterface.OnClickListener { inDialog, inWhich ->
            inDialog.dismiss()
            for (info in actionItemInfos) {
                if (inWhich == info.index) {
                    info.performAction(inListener)
                    break
                }
            }
        })
        alertDialogFragment.showAlert(activity)
    }

    private fun selectedShareByScene(inListener: ActionSelectedListener) {
        // If Scene is installed, the user picks an album, and a null album uploads nothing and
        // reports CANCEL. Otherwise an install prompt is shown and SHARE_BY_SCENE is reported when
        // it is dismissed, whatever the user chose.
        if (Scene.getInstance().isInstalled(activity)) {
            val dialog = SceneSelectAlbumPanel(activity)
            dialog.show(object : SceneSelectAlbumPanel.AlbumSelectedListener {
                override fun onAlbumSelected(inAlbum: SceneAlbumApi.Album?) {
                    addPhoto(images, inAlbum)
                    invokeActionSelectedListener(inListener, if (inAlbum != null) ActionType.SHARE_BY_SCENE else ActionType.CANCEL)
                }
            })
        } else {
            Scene.getInstance()
                    .setReferer("casio_exc_st")
                    .setIsShareAlbum(true)
                    .showConfirmInstallAlert(activity, DialogInterface.OnDismissListener { invokeActionSelectedListener(inListener, ActionType.SHARE_BY_SCENE) })
        }
    }

    private fun selectedPreviewBySceneApp(inListener: ActionSelectedListener) {
        // The launch's dismiss callback reports PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND; when Scene is
        // installed, PREVIEW_BY_SCENE is reported right after the launch call as well.
        Scene.getInstance()
                .setReferer("casio_exc_st")
                .launch(activity, DialogInterface.OnDismissListener { invokeActionSelectedListener(inListener, ActionType.PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND) })
        if (Scene.getInstance().isInstalled(activity)) {
            invokeActionSelectedListener(inListener, ActionType.PREVIEW_BY_SCENE)
        }
    }

    private fun selectedSnedToSNS(inListener: ActionSelectedListener) {
        // The chooser is started before the listener hears SEND_TO_SNS.
        sendToOtherApplication(images)
        invokeActionSelectedListener(inListener, ActionType.SEND_TO_SNS)
    }

    private fun selectedCancel(inListener: ActionSelectedListener) {
        invokeActionSelectedListener(inListener, ActionType.CANCEL)
    }

    private fun invokeActionSelectedListener(inListener: ActionSelectedListener, inActionType: ActionType) {
        // runOnUiThread runs the callback at once when already on the main thread and posts it
        // otherwise, so callers on any thread are covered.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                inListener.onActionSelected(inActionType)
            }
        })
    }

    /**
     * Does nothing for a null album or when SceneAlbumManager has no API. Otherwise it adds each
     * image's local file to the album through a URI built from the album id.
     */
    private fun addPhoto(inImages: List<Image>, inAlbum: SceneAlbumApi.Album?) {
        if (inAlbum == null) {
            return
        }
        val api = SceneAlbumManager.instance().api() ?: return

        for (image in inImages) {
            api.addPhoto(SceneAlbumApi.createPhotoAddUri(inAlbum.id), File(image.localPath))

            Log.d(TAG, "\"" + image.localPath + "\" add to \"" + inAlbum.name + "\" (id=" + inAlbum.id + ")")

        }
    }

    /**
     * One image gives ACTION_SEND with its own MIME type and file name as the subject. Several
     * give ACTION_SEND_MULTIPLE with a wildcard type and a counted subject. An empty list builds
     * no intent, so no chooser opens.
     */
    private fun sendToOtherApplication(inImages: List<Image>?) {
        if (inImages == null) {
            return
        }
        var sendIntent: Intent? = null
        if (inImages.size == 1) {
            val imageItem = inImages[0]

            Log.d(TAG, "sendToOtherApplication: " + imageItem)

            var mimeType: String
            sendIntent = Intent(Intent.ACTION_SEND)
            // Only two types are sent: video/mp4 for anything MediaStoreUtil treats as video,
            // image/jpeg for everything else.
            mimeType = if (imageItem.isVideo) MIME_TYPE_VIDEO else MIME_TYPE_JPEG
            sendIntent.type = mimeType
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, imageItem.fileName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A file without a MediaStore URI gets one from the app's FileProvider.
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageItem.uri ?: sharedFileUri(imageItem.localPath))
            } else {
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(imageItem.localPath)))
            }
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else if (inImages.size > 1) {
            val uris = ArrayList<Uri>()
            for (imageItem in inImages) {
                var localPath = imageItem.localPath
                // A path ending in .MOV becomes its .mp4 name before use, e.g. "/d/A.MOV" gives
                // "/d/A.mp4"; replace changes every ".MOV" in the path, not just the suffix.
                if (localPath.endsWith(".MOV")) {
                    localPath = localPath.replace(".MOV", ".mp4")

                }
                Log.i(TAG, "LocalPath=\"" + localPath + "\", Uri=\"" + imageItem.uri + "\"")
                // The content URI is preferred, and the file's own URI is only the fallback.
                val uri: Uri = imageItem.uri ?: sharedFileUri(localPath)

                uris.add(uri)
            }
            sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            var mimeType: String
            mimeType = "*/*"
            Log.i(TAG, "MIMEType=\"" + mimeType + '"')
            sendIntent.type = mimeType
            // Example: three images give the subject "3 files"; the format uses the default
            // locale.
            val title = String.format("%d files", inImages.size)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            sendIntent.putExtra(Intent.EXTRA_STREAM, uris)
            // Lets the receiving app read the content and FileProvider URIs in EXTRA_STREAM.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (sendIntent != null) {
            // The chooser title reuses the send_to_sns label from the dialog entry.
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.send_to_sns)))
        }
    }

    /**
     * A file's own URI: the FileProvider's from Android N, which refuses file URIs, and the file URI
     * before.
     */
    private fun sharedFileUri(inPath: String): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(inPath))
        else Uri.fromFile(File(inPath))
}
