/*
 * Maps a recording-mode value to its first index in the array. An absent value falls back to index
 * 0.
 */
package jp.co.dradania.gzeye.ui.remotecapture

internal class RecModeIndexFunction(private val recModeValues: IntArray): (Int) -> Int {

    // 値の位置を返す(見つからない場合は0)
    override fun invoke(recModeValue: Int): Int {
        return if(recModeValues.indexOf(recModeValue) != -1) {recModeValues.indexOf(recModeValue)} else {0}
    }
}
