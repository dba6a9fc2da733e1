/*
 * Turns the conversion service's broadcasts into calls on a TranscodeWatcher. The filter accepts a
 * single action, built from the application id, so only this application's conversion broadcasts
 * arrive. Each broadcast names a message kind and a path. onReceive dispatches on the kind, reads
 * the extras that kind carries, and ignores any other kind.
 */
package jp.co.dradania.exilimcore.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.dradania.exilimcore.media.service.MovTranscodeService;
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter;

/**
 * Hands the transcode services' broadcasts (global, so register with registerFormal) to a
 * TranscodeWatcher.
 */
public class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {

    private final TranscodeWatcher mWatcher;
    private final String mApplicationId;

    public TranscodeWatchReceiver(TranscodeWatcher inWatcher, String inApplicationId) {
        mWatcher = inWatcher;
        mApplicationId = inApplicationId;
    }

    @Override
    public IntentFilter filter() {
        // Built with the application id, so the same receiver class registered in another
        // application id hears nothing from this one.
        return filterWithActions(MovTranscodeService.actionString(mApplicationId, MovTranscodeService.ACTION_TRANSCODE));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(MovTranscodeService.EXTRA_MESSAGE);
        String path = intent.getStringExtra(MovTranscodeService.EXTRA_PATH);
        // An error raised before the path was read carries none; the watchers take a path.
        if (message == null || path == null) {
            return;
        }
        switch (message) {
            case MovTranscodeService.MESSAGE_START:
                mWatcher.onTranscodeStart(path);
                break;
            case MovTranscodeService.MESSAGE_PROGRESS:
                // A missing progress extra reads as 0.
                mWatcher.onTranscodeProgress(path, intent.getDoubleExtra(MovTranscodeService.EXTRA_PROGRESS, 0));
                break;
            case MovTranscodeService.MESSAGE_COMPLETE:
                // A missing destination gives null, and a missing duration gives 0.
                mWatcher.onTranscodeComplete(path, intent.getStringExtra(MovTranscodeService.EXTRA_DST_PATH),
                        intent.getLongExtra(MovTranscodeService.EXTRA_DURATION, 0));
                break;
            case MovTranscodeService.MESSAGE_ERROR:
                // A missing error code is reported as ERROR_EXCEPTION.
                mWatcher.onTranscodeError(path, intent.getIntExtra(MovTranscodeService.EXTRA_ERROR, MovTranscodeService.ERROR_EXCEPTION));
                break;
            default:
                break;
        }
    }
}
