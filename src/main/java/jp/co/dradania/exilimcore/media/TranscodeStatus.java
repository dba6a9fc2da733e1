package jp.co.dradania.exilimcore.media;

/**
 * Where a received movie is in its MOV to MP4 conversion.
 */
public enum TranscodeStatus {
    NO_NEED,
    WILL_TRANSCODE,
    TRANSCODING,
    DID_TRANSCODE,
    DID_FAIL;

    public boolean isTranscoding() {
        return this == TRANSCODING;
    }

    /** True once the conversion has finished, whether it worked or not. */
    public boolean isEnd() {
        return this == DID_TRANSCODE || this == DID_FAIL;
    }
}
