/*
 * Shows a modal dialog with the details of one look-in entry, looked up by name in LookInProvider
 * through a CursorLoader. The show() helper creates the fragment and sets name and orientation
 * before the dialog exists. onCreateDialog builds the layout, onActivityCreated starts the loader,
 * and onLoadFinished fills the views from the first row only. Type 1 entries get the still-image
 * rows (exposure, white balance, ISO, shutter speed). Any other type gets movie length and
 * quality. Empty or unknown values are shown as "-".
 */
package jp.co.dradania.gzeye.ui.lookin

import android.app.Dialog
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import java.math.BigDecimal

import jp.co.dradania.exilimcore.camera.LookInProvider
import jp.co.dradania.exilimcore.camera.params.MovieQuality
import jp.co.dradania.exilimcore.camera.params.WhiteBalance
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment
import jp.co.dradania.gzeye.ui.common.OrientationListener

class DetailedInformationFragment : ModalDialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    //local variables
    private var onDetailedInformationListener: OnDialogListener? = null
    /**
     * Value for the query's name=? selection; a null name is sent as an empty string.
     */
    private var name: String? = null
    /**
     * Passed to init when the dialog is built; it stays portrait unless show() sets another value.
     */
    private var orientation: OrientationListener.Orientation = OrientationListener.Orientation.PORTRAIT

    interface OnDialogListener {
        fun onDialog(dialog: Dialog)
    }

    //public methods
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // This is null when the hosting activity does not implement OnDialogListener, and then
        // onDialog is never called.
        onDetailedInformationListener = activity as? OnDialogListener

        Log.d(TAG, "onCreateDialog")
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d02_03)

        dialog.setContentView(R.layout.fragment_detailed_info)

        setBottomMargin(dialog.findViewById(R.id.layout))
        init(dialog, orientation)

        //close button
        dialog.findViewById<ImageView>(R.id.closeButton)
            .setOnClickListener { dismiss() }

        // This flag limits onDialog to the first layout pass that has a listener. The global
        // layout listener itself stays registered and keeps running on later passes.
        var isViewObserver = false
        val viewTreeObserver = dialog.findViewById<LinearLayout>(R.id.layout).viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener {
            if (!isViewObserver) {
                if (onDetailedInformationListener != null) {
                    onDetailedInformationListener?.onDialog(dialog)
                    isViewObserver = true
                }
            }
        }

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Log.d(TAG, "onActivityCreated")
        // The loader's query reads name, so show() must have set it before this point.
        loaderManager.initLoader(LOADER_ID_LOOKIN, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.d(TAG, "onCreateLoader($id, $args)")

        // Rows come sorted by ui_index in ascending order, and only the first one is displayed.
        return CursorLoader(
            activity!!, LookInProvider.getContentURI(), null,
            "name=?", arrayOf(name ?: ""), "ui_index ASC"
        )
    }

    override fun onLoadFinished(inLoader: Loader<Cursor>, inCursor: Cursor?) {
        Log.d(TAG, "onLoadFinished($inLoader, $inCursor)")

        if (inCursor == null) {
            return
        }

        // With an empty result, every view keeps whatever its layout defines.
        if (!inCursor.moveToPosition(0)) {
            Log.w(TAG, "Fail to moveToPosition: $inCursor")
            return
        }

        //get data from cursor
        val fileName = inCursor.getString(inCursor.getColumnIndex("name"))
        val filetype = inCursor.getInt(inCursor.getColumnIndex("type"))
        val ctime = inCursor.getString(inCursor.getColumnIndex("ctime"))
        val fileSizeBytes = inCursor.getLong(inCursor.getColumnIndex("size"))
        val camera = inCursor.getString(inCursor.getColumnIndex("camera"))
        val param = inCursor.getInt(inCursor.getColumnIndex("exposure"))
        val wb: WhiteBalance =
            WhiteBalance.fromInt(inCursor.getInt(inCursor.getColumnIndex("wb")))
        val iso = inCursor.getInt(inCursor.getColumnIndex("iso"))
        val ss = inCursor.getString(inCursor.getColumnIndex("shutterspeed"))
        val movieTime = inCursor.getLong(inCursor.getColumnIndex("movietime"))
        val movieQuality: MovieQuality =
            MovieQuality.fromInt(inCursor.getInt(inCursor.getColumnIndex("moviequality")))
        Log.i(
            TAG,
            "name: $fileName, type: $filetype, ctime: $ctime, size: $fileSizeBytes, camera: $camera, exposure: $param, wb: $wb, iso: $iso, shutterSpeed: $ss, movieTime: $movieTime, movieQuality: $movieQuality"
        )

        //file name
        val name = dialog!!.findViewById<TextView>(R.id.name)
        if (fileName == null || fileName == "") {
            name.text = "-"
        } else {
            // Keeps only the text after the last slash; with no slash, lastIndexOf gives -1 and
            // the whole name is shown.
            val filename = fileName.substring(fileName.lastIndexOf("/") + 1)
            name.text = filename
        }

        /**
         * fileSizeBytes
         * Divide the size into units of MB and KB
         * 1 KB: 2^10 bytes, 1MB: 2^20bytes
         * 1 digit after the decimal point
         */
        val fileSize = dialog!!.findViewById<TextView>(R.id.size)
        // 1048576 is 2^20. For example, 1572864 bytes shows "1.5MB" and 1536 bytes shows "1.5KB".
        // Sizes under 1024 bytes still use KB, so 512 bytes shows "0.5KB".
        if (fileSizeBytes >= 1048576) {
            fileSize.text =
                BigDecimal.valueOf(fileSizeBytes.toDouble() / 1048576).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "MB"
        } else if (fileSizeBytes <= 0) {
            fileSize.text = "-"
        } else {
            fileSize.text =
                BigDecimal.valueOf(fileSizeBytes.toDouble() / 1024).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "KB"
        }

        /**
         * ctime
         * Drop the part after the last ':'
         */
        val creativeTime = dialog!!.findViewById<TextView>(R.id.time)
        // "10:15:30" gives i = 5 and displays "10:15". With no colon, or a colon only at index 0,
        // the text is left as set by the layout. The empty check below runs afterwards and takes
        // precedence.
        val i = ctime?.lastIndexOf(":") ?: -1
        if (i > 0) {
            creativeTime.text = ctime!!.substring(0, i)
        }
        if (ctime == null || ctime == "") {
            creativeTime.text = "-"
        }

        //camera
        val cameraName = dialog!!.findViewById<TextView>(R.id.camera)
        cameraName.text = camera
        if (camera == null || camera == "") {
            cameraName.text = "-"
        }

        val stillLayout = dialog!!.findViewById<LinearLayout>(R.id.stillLayout)
        val movieLayout = dialog!!.findViewById<LinearLayout>(R.id.movieLayout)

        // Only type 1 is treated as a still image; every other value uses the movie layout.
        if (filetype == 1) {

            stillLayout.visibility = View.VISIBLE
            movieLayout.visibility = View.GONE

            //exposure
            val paramValue = dialog!!.findViewById<TextView>(R.id.exposure)
            // Exposure is stored in tenths, so 7 shows "+0.7", -3 shows "-0.3" and 0 shows "0.0"
            // with no sign.
            val format = if (param > 0) "+%.1f" else "%.1f"
            val paramVal = String.format(format, param.toDouble() * 0.1)
            paramValue.text = paramVal

            //wb
            val whitebalance = dialog!!.findViewById<TextView>(R.id.wb)
            whitebalance.text =
                getStringFromResources(R.array.detailed_info_wb, R.array.detailed_info_wb_value, wb.intValue())

            //iso
            val ISO = dialog!!.findViewById<TextView>(R.id.iso)
            ISO.text = iso.toString()

            //shutterspeed
            val shutterSpeed = dialog!!.findViewById<TextView>(R.id.shutterspeed)

            if (ss == null || ss == "") {
                shutterSpeed.text = "-"
            } else {

                val ssStr = ss.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // A denominator of exactly 1 is dropped, so "2/1" shows "2" while "1/250" is shown
                // unchanged.
                if (ssStr.size >= 2 && ssStr[1] == "1") {
                    shutterSpeed.text = ss.replace("/1", "")
                } else {
                    shutterSpeed.text = ss
                }
            }
        } else {

            stillLayout.visibility = View.GONE
            movieLayout.visibility = View.VISIBLE

            //time
            val movieTimeView = dialog!!.findViewById<TextView>(R.id.movieTime)
            // The blank fallback is never displayed, because the next line shows "-" for any
            // non-positive length.
            val time = if (movieTime > 0) convertSecToHMS(movieTime) else " "
            movieTimeView.text = if (movieTime > 0) time else "-"

            //quality
            val qualityView = dialog!!.findViewById<TextView>(R.id.movieQuality)
            qualityView.text =
                getStringFromResources(R.array.detailed_info_movie_quality, R.array.detailed_info_movie_quality_values, movieQuality.intValue())
        }
    }

    override fun onLoaderReset(inLoader: Loader<Cursor>) {
    }

    //private methods
    private fun convertSecToHMS(seconds: Long): String {

        // 3725 seconds gives "1:02:05". Hours wrap at 24, so 90000 seconds shows "1:00:00".
        val second = seconds % 60
        val minute = seconds / 60 % 60
        val hour = seconds / 3600 % 24

        return String.format("%d:%02d:%02d", hour, minute, second)
    }

    /**
     * Finds the position of value in the integer array and returns the string at the same position
     * in the string array. It relies on the two arrays being in matching order. The first match
     * wins, and a value that is not listed gives "-".
     */
    private fun getStringFromResources(stringArrayId: Int, valueArrayId: Int, value: Int): String {

        val values = resources.getIntArray(valueArrayId)
        var position = -1
        for (i in values.indices) {
            if (values[i] == value) {
                position = i
                break
            }
        }

        return if (position >= 0) resources.getStringArray(stringArrayId)[position] else "-"
    }

    companion object {

        //constants
        private val TAG = DetailedInformationFragment::class.java.simpleName
        private const val LOADER_ID_LOOKIN = 0

        //public methods
        fun show(activity: FragmentActivity, inName: String?, inOrientation: OrientationListener.Orientation) {
            val fragment = DetailedInformationFragment()
            fragment.name = inName
            fragment.orientation = inOrientation
            fragment.show(activity.supportFragmentManager, TAG)
        }
    }
}
