/*
 * Formats a count of seconds as zero-padded clock text, choosing hours:minutes:seconds or
 * minutes:seconds by size.
 */
package jp.co.dradania.gzeye.ui.common.extensions

import java.util.Locale

/**
 * Int型の拡張関数を提供するファイル
 * Extensions for Int type
 *
 */

fun Int.toHourMinSecFormat(): String {
    val hour = this / 60 / 60
    val min = (this - (hour * 60 * 60)) / 60
    val sec = this - (hour * 60 * 60) - (min * 60)
    return String.format(Locale.ROOT, "%02d:%02d:%02d", hour, min, sec)
}

fun Int.toMinSecFormat(): String {
    val min = this / 60
    val sec = this - (min * 60)
    return String.format(Locale.ROOT, "%02d:%02d", min, sec)
}

/**
 * Example: 3599 stays under the 3600 threshold and gives 59:59; 3600 gives 01:00:00.
 */
fun Int.toHourIfNeededMinSecFormat(): String {
    if (this < 60 * 60) {
        return this.toMinSecFormat()
    } else {
        return this.toHourMinSecFormat()
    }
}
