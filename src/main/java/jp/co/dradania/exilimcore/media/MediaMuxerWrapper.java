package jp.co.dradania.exilimcore.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class wraps android.media.MediaMuxer.
 */
public class MediaMuxerWrapper {
    /**
     * Both indices are 0 until the matching set*Format call.
     */
    private int mVideoTrackIndex;
    private int mAudioTrackIndex;
    /**
     * Makes start and stop safe to call repeatedly.
     */
    private boolean mIsStarted;
    private String mPath;

    private final MediaMuxer mMuxer;

    /**
     * Constructor.
     *
     * @param path
     * @throws IOException
     */
    public MediaMuxerWrapper(String path) throws IOException {
        mPath = path;
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Set both format and index for video.
     *
     * @param format
     */
    public void setVideoFormat(MediaFormat format) {
        // MediaMuxer accepts tracks only before start().
        mVideoTrackIndex = mMuxer.addTrack(format);
    }

    /**
     * Set both format and index for audio.
     *
     * @param format
     */
    public void setAudioFormat(MediaFormat format) {
        mAudioTrackIndex = mMuxer.addTrack(format);
    }

    /**
     * Delegate to {@link android.media.MediaMuxer#setOrientationHint(int)}.
     * Set the degrees the output video should be rotated at playback time.
     * This flag may be honoured by devices which have a fixed portrait display
     * orientation. Video players on such devices will respect the given metadata
     * when displaying the file, but the file will not be modified.
     *
     * @see MediaMuxer#setOrientationHint(int)
     */
    public void setOrientationHint(int degrees) {
        mMuxer.setOrientationHint(degrees);
    }

    /**
     * Delegate to {@link android.media.MediaMuxer#setLocation(float, float)}.
     * Set and store the geographic location of the media data in the output file format.
     * If this data is not set, location information is not saved.
     * Does nothing below API level 19.
     *
     * @param latitude
     * @param longitude
     * @see MediaMuxer#setLocation(float, float)
     */
    public void setLocation(float latitude, float longitude) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mMuxer.setLocation(latitude, longitude);
        }
    }

    /**
     * @return the path to be used to create MediaMuxer instance
     */
    public String getPath() {
        return mPath;
    }

    /**
     * @return true if MediaMuxer#start() has been called
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Delegate to {@link android.media.MediaMuxer#start()} unless already started.
     * This method should be called after MediaMuxerWrapper#setVideoFormat(MediaFormat)
     * and MediaMuxerWrapper#setAudioFormat(MediaFormat).
     *
     * @see android.media.MediaMuxer#start()
     */
    public void start() {
        // Repeated calls do nothing once started.
        if (!mIsStarted) {
            mMuxer.start();
            mIsStarted = true;
        }
    }

    /**
     * Delegate to {@link android.media.MediaMuxer#stop()}.
     *
     * @see android.media.MediaMuxer#stop()
     */
    public void stop() {
        // Does nothing if start() was never called.
        if (mIsStarted) {
            mMuxer.stop();
            mIsStarted = false;
        }
    }

    /**
     * Delegate to {@link android.media.MediaMuxer#release()}.
     *
     * @see android.media.MediaMuxer#release()
     */
    public void release() {
        // Releases whether or not the muxer was stopped; call stop() first for a finished file.
        mMuxer.release();
    }

    /**
     * Delegates to {@link android.media.MediaMuxer#writeSampleData(int, ByteBuffer, MediaCodec.BufferInfo)}
     * with the video track index.
     *
     * @param byteBuf
     * @param bufferInfo
     * @see android.media.MediaMuxer#writeSampleData(int, ByteBuffer, MediaCodec.BufferInfo)
     */
    public synchronized void writeVideoSampleData(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Synchronized so video and audio writes from different threads go through the muxer one
        // at a time.
        mMuxer.writeSampleData(mVideoTrackIndex, byteBuf, bufferInfo);
    }

    /**
     * Delegates to {@link android.media.MediaMuxer#writeSampleData(int, ByteBuffer, MediaCodec.BufferInfo)}
     * with the audio track index.
     *
     * @param byteBuf
     * @param bufferInfo
     * @see android.media.MediaMuxer#writeSampleData(int, ByteBuffer, MediaCodec.BufferInfo)
     */
    public synchronized void writeAudioSampleData(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        mMuxer.writeSampleData(mAudioTrackIndex, byteBuf, bufferInfo);
    }
}
