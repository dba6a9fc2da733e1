/*
 * Holds the settings for one remote-shot entry; each field is a mutable var set from the matching
 * constructor argument, and the vibrate array is kept by reference, not copied.
 */
package jp.co.dradania.gzeye.ui.common

import jp.co.dradania.exilimcore.camera.params.CamMode
import jp.co.dradania.exilimcore.camera.params.RecMode

class RemoteShotItem(inCamMode: CamMode,
                      inRecMode: RecMode,
                      inRecModeName: String,
                      inDisplayName: Int,
                      inVibrate: LongArray) {

    var camMode: CamMode = inCamMode
    var recMode: RecMode = inRecMode
    var recModeName: String = inRecModeName
    var displayName: Int = inDisplayName
    var vibrate: LongArray = inVibrate
}
