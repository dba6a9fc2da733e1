package jp.co.dradania.gzeye.ui.remote_capture

/**
 * Returns the index of a rec mode value in [values], or 0 if it is not contained.
 *
 * @see RemoteCaptureActivity.DispManager.recModeDispInfo
 */
internal class RecModeIndexMapper internal constructor(private val values: IntArray) : Function1<Int, Int> {

    override fun invoke(recModeVal: Int): Int {
        // Unknown values fall back to 0, indistinguishable from a match at the first position.
        return if (values.indexOf(recModeVal) != -1) values.indexOf(recModeVal) else 0
    }
}
