/*
 * Lists the scene albums from the SceneAlbumManager API in a dialog and reports the chosen album
 * to an AlbumSelectedListener. show() puts a "create new album" entry first and the album names
 * after it, so item i maps to album i-1. Choosing the first entry opens a second dialog with a
 * text field, and OK there adds the album, reloads the list and passes the new album on.
 * mAlertDialog holds the list dialog so that dismiss() can close it, either from the nested
 * dialog's buttons or from outside.
 */
package jp.co.dradania.gzeye.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import jp.co.dradania.exilimcore.externalapp.scene.SceneAlbumApi
import jp.co.dradania.exilimcore.externalapp.scene.SceneAlbumManager
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.gzeye.R

/**
 * シーンアルバムを選択するパネル
 */
class SceneSelectAlbumPanel(private val mContext: Context) {

    companion object {
        private val TAG = SceneSelectAlbumPanel::class.java.simpleName
    }

    /**
     * Set while the list dialog is shown and set to null once an album is picked or dismiss()
     * runs. After that, dismiss() does nothing.
     */
    private var mAlertDialog: AlertDialog? = null

    fun show(inListener: AlbumSelectedListener?) {
        val theAlbums = loadAlbums()
        // If the API is missing or loading fails, no dialog appears and the listener is never
        // called.
        if (theAlbums == null) {
            Log.w(TAG, "show: loadAlbums returns null.")
            return
        }

        val theAlbumNames = ArrayList<CharSequence>(theAlbums.size)
        // The create entry takes index 0. With albums [A, B] the items are [create, A, B], and
        // tapping index 2 gives theAlbums[1], which is B.
        theAlbumNames.add(mContext.getString(R.string.create_new_scene_album))
        theAlbums.mapTo(theAlbumNames) { it.name }

        mAlertDialog = AlertDialog.Builder(mContext)
                .setTitle(R.string.select_album)
                .setItems(theAlbumNames.toTypedArray()) { di, i ->
                    di.dismiss()
                    // This branch keeps mAlertDialog set. The nested dialog's buttons call
                    // dismiss() to clear it.
                    if (i == 0) {
                        showNewAlbumAlert(inListener)
                    } else {
                        mAlertDialog = null
                        inListener?.onAlbumSelected(theAlbums[i - 1])
                    }
                }
                .setOnCancelListener {
                    // Cancelling the list (back key or outside tap) reports null, so this path
                    // expects a non-null listener. FLAG_ACTIVITY_CLEAR_TOP then brings an existing
                    // MainActivity to the top and finishes the activities above it.
                    inListener!!.onAlbumSelected(null)
                    // アルバム選択をキャンセルしたら元の起動状態に戻す。
                    val theIntent = Intent(mContext, MainActivity::class.java)
                    theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    mContext.startActivity(theIntent)
                }
                .show()
    }

    fun dismiss() {
        if (mAlertDialog != null) {
            mAlertDialog!!.dismiss()
            mAlertDialog = null
        }
    }

    private fun showNewAlbumAlert(inListener: AlbumSelectedListener?) {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_k02_1)

        val theView = LayoutInflater.from(mContext)
                .inflate(R.layout.alert_new_album, null)
        val theEditText = theView.findViewById<EditText>(R.id.album_title)
        val theAlert = AlertDialog.Builder(mContext)
                .setTitle(R.string.create_new_scene_album)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(theView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel) { di, _ ->
                    di.dismiss()
                    inListener!!.onAlbumSelected(null)
                    dismiss()
                }
                .show()

        // getButton returns the button only after show(), so this has to follow it. Replacing the
        // click listener stops the automatic dismiss, so an empty name leaves the dialog open.
        val theButton = theAlert.getButton(DialogInterface.BUTTON_POSITIVE)
        theButton?.setOnClickListener {
            val theName = theEditText.text.toString()
            if (theName.isEmpty()) {
                Log.w(TAG, "NewAlbumAlert: album name is empty")
            } else {
                val theAlbum = addAlbum(theName)
                // When adding fails, the listener is not called, but both dialogs still close.
                theAlbum?.let { inListener?.onAlbumSelected(it) }
                theAlert.dismiss()
                dismiss()
            }
        }
    }

    /**
     * Adds the album, then reloads the whole list and finds the new entry by id. An id of -1 means
     * adding failed and gives null. The Int id is widened to Long to match Album.id.
     */
    private fun addAlbum(inName: String): SceneAlbumApi.Album? {
        val theAPI = SceneAlbumManager.instance().api()
        theAPI?.let {
            val theAlbumId = it.addAlbum(inName)
            if (theAlbumId != -1) {
                val theAlbums = loadAlbums()!!
                return theAlbums.firstOrNull { it.id == theAlbumId.toLong() }
            }
        }
        return null
    }

    /**
     * Returns null when the manager has no API or loadAlbums() reports failure. Otherwise it
     * returns the API's albums as read after a successful load.
     */
    private fun loadAlbums(): List<SceneAlbumApi.Album>? {
        val theAPI = SceneAlbumManager.instance().api()
        theAPI ?: return null
        return if (theAPI.loadAlbums())
            theAPI.albums
        else
            null
    }

    /**
     * アルバムが選択された時に呼び出される
     */
    interface AlbumSelectedListener {
        fun onAlbumSelected(inAlbum: SceneAlbumApi.Album?)
    }
}
