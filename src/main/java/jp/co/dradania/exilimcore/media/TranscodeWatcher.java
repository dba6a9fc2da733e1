package jp.co.dradania.exilimcore.media;

/**
 * Told of each conversion's messages by TranscodeWatchReceiver.
 */
public interface TranscodeWatcher {

    void onTranscodeStart(String inPath);

    /** @param inProgress 0 to 1 */
    void onTranscodeProgress(String inPath, double inProgress);

    void onTranscodeComplete(String inPath, String inDstPath, long inMovDurationMsec);

    /** @param inError one of MovTranscodeService.ERROR_* */
    void onTranscodeError(String inPath, int inError);
}
