/*
 * Plays a movie file on a SurfaceView. ADPCMExtractor decodes the audio to 16-bit PCM and this
 * class writes it to an AudioTrack, while a separate thread decodes the video with MediaCodec
 * straight onto the view's surface. The audio side calls back into onStartDecode, onDecoded and
 * onEndDecode. The first onDecoded records a start time, and the video thread combines it with
 * AudioTrack timestamps to get its clock. Calls follow an order: prepare() registers for surface
 * events, the first surfaceChanged resizes the view to the video's aspect ratio, a later
 * surfaceChanged sets up the video decoder, and play() starts both sides.
 */
package jp.co.dradania.exilimcore.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.dradania.exilimcore.util.MediaMetadataRetrieverUtil;

public class MovPlayer implements ADPCMExtractor.DecodeHandler, SurfaceHolder.Callback {
    private static final String TAG = MovPlayer.class.getSimpleName();


    private String mPath;
    private SurfaceView mSurfaceView;

    private AudioTrack mAudioTrack;
    private ADPCMExtractor mADPCMExtractor;
    private VideoThread mVideoDecoder;

    /**
     * Set by stop() and read only by onDecoded, which reports it back to the audio decoder; the
     * video thread never looks at it.
     */
    private boolean mIsWillDismiss;

    /**
     * Time from System.nanoTime() of the first PCM write, or -1 until then. The video thread
     * subtracts it from AudioTrack timestamps to get the audio position.
     */
    private long mAudioStartTimeNs = -1;
    /**
     * When both width and height are -1, the video size has not been read yet; surfaceChanged uses
     * this to tell its first call from later ones.
     */
    private float mVideoWidth = -1;
    private float mVideoHeight = -1;

    /**
     * The audio is parsed right away, so an unreadable file fails here with IOException. The video
     * thread is only created here and is not configured until the surface reports a size.
     */
    public MovPlayer(String path, SurfaceView surfaceView) throws IOException {
        mPath = path;
        mSurfaceView = surfaceView;
        mADPCMExtractor = new ADPCMExtractor(path, this);
        mADPCMExtractor.parse();

        mVideoDecoder = new VideoThread();
    }

    public void prepare() {
        mSurfaceView.getHolder().addCallback(this);
    }


    /**
     * Starts both sides. If video setup failed, surfaceChanged has already set mVideoDecoder to
     * null, and only audio plays.
     */
    public void play() throws IOException {
        mADPCMExtractor.start();
        if (mVideoDecoder != null) {
            mVideoDecoder.start();
        }
    }

    /**
     * Only raises the flag; onDecoded turns it into a false return on its next call.
     */
    public void stop() {
        mIsWillDismiss = true;
    }

    @Override
    public void onStartDecode(int sampleRate, int numberOfChannels, int sampleSizeInByte) {
        int channelConfig = (numberOfChannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack.play();
    }

    @Override
    public boolean onDecoded(short[] decodedBuffer) {
        // Writes the block in streaming mode, and after the first write only, sets the audio clock
        // origin. The return value tells the decoder whether to go on.
        mAudioTrack.write(decodedBuffer, 0, decodedBuffer.length);

        if (mAudioStartTimeNs == -1) {
            mAudioStartTimeNs = System.nanoTime();
        }

        return !mIsWillDismiss;
    }

    @Override
    public void onEndDecode() {
        mAudioTrack.stop();
        mAudioTrack.flush();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged(" + width + " x " + height + ")");
        // The first call, while both size fields are still -1, only reads the video size and
        // resizes the view. A later call sets up the decoder on the current surface. If setup
        // fails, the decoder is dropped so that play() and surfaceDestroyed skip it.
        if (mVideoWidth == -1 && mVideoHeight == -1) {
            MediaMetadataRetrieverUtil.VideoSize videoSize = MediaMetadataRetrieverUtil.extractVideoSize(mPath);
            mVideoWidth = videoSize.width;
            mVideoHeight = videoSize.height;
            resizeSurfaceViewForVideo(mVideoWidth, mVideoHeight);
        }
        else {
            if (!mVideoDecoder.init(holder.getSurface(), mPath)) {
                mVideoDecoder = null;
            }
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // Asks a running video thread to leave its loop; the thread then stops and releases its
        // codec and extractor itself.
        if (mVideoDecoder != null) {
            mVideoDecoder.close();
        }
    }

    /**
     * Decodes the first video track straight to a Surface. init() must succeed before start(), and
     * run() owns the codec and extractor until it ends.
     */
    private class VideoThread extends Thread {
        private final String TAG = VideoThread.class.getSimpleName();
        private static final String VIDEO = "video/";

        private MediaExtractor mExtractor;
        private MediaCodec mDecoder;

        /**
         * Written by close() on the caller's thread and read in run(), hence volatile.
         */
        private volatile boolean mIsEosReceived;

        public VideoThread() {
        }

        public boolean init(Surface surface, String path) {
            Log.i(TAG, "init(" + surface + ", " + path + ")");
            if (isAlive()) {
                // run() uses the decoder and extractor and releases them itself when it ends.
                return mDecoder != null;
            }
            // Any decoder and extractor left from an earlier setup are released before new ones
            // are made. The method returns true only when a video track was found and its decoder
            // was configured and started.
            mIsEosReceived = false;
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
            if (mExtractor != null) {
                mExtractor.release();
                mExtractor = null;
            }

            try {
                mExtractor = new MediaExtractor();
                mExtractor.setDataSource(path);
                // Only the first track whose MIME type starts with "video/" is used; if there is
                // none, mDecoder stays null and false is returned.
                for (int trackIndex = 0; trackIndex < mExtractor.getTrackCount(); trackIndex++) {
                    MediaFormat format = mExtractor.getTrackFormat(trackIndex);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith(VIDEO)) {
                        mExtractor.selectTrack(trackIndex);
                        mDecoder = MediaCodec.createDecoderByType(mime);
                        try {
                            Log.d(TAG, "format : " + format);
                            mDecoder.configure(format, surface, null, 0);
                        } catch (IllegalStateException e) {
                            // A configuration failure releases both objects, so the next init
                            // starts from nothing.
                            Log.e(TAG, "codec '" + mime + "' failed configuration. " + e);
                            mDecoder.release();
                            mDecoder = null;
                            mExtractor.release();
                            mExtractor = null;
                            return false;
                        }
                        mDecoder.start();
                        break;
                    }
                }

                return mDecoder != null;
            } catch (IOException e) {
                // An IOException from setDataSource or codec creation ends in false.
                e.printStackTrace();
            }

            return false;
        }

        public void run() {
            boolean isEos = false;
            long startMs = 0;
            boolean started = false;
            // Kept across frames: whether to render and how long to wait afterwards
            boolean render = false;
            long wait = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Input buffers are filled by index from this array. Output buffers are never read
            // here because frames go to the surface, so the result of getOutputBuffers is dropped.
            ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
            mDecoder.getOutputBuffers();

            long playUs = 0;
            long nowUs;

            while (!mIsEosReceived) {
                if (!isEos) {
                    // Each dequeue waits at most 10000 µs (10 ms), so the loop keeps checking
                    // mIsEosReceived even while the codec is idle.
                    int inIndex = mDecoder.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        int sampleSize = mExtractor.readSampleData(buffer, 0);

                        // The sample is queued with its own timestamp, then advance() is called.
                        // When the read gave no data, an empty end-of-stream buffer is queued
                        // instead, and input reading stops.
                        if (sampleSize > 0) {
                            mDecoder.queueInputBuffer(inIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                            mExtractor.advance();
                        } else {
                            Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEos = true;
                        }
                    }
                }

                int outIndex = mDecoder.dequeueOutputBuffer(info, 10000);
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        mDecoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + mDecoder.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;

                    // A decoded frame is ready; what follows decides whether to show it and how
                    // long to pause before the next pass.
                    default:
                        if (Build.VERSION.SDK_INT >= 19) {
                            // Sync video to the audio clock
                            while (true) {
                                AudioTimestamp audioTimestamp = new AudioTimestamp();
                                mAudioTrack.getTimestamp(audioTimestamp);
                                // Audio position in µs: the time the AudioTrack reports for its
                                // current frame, minus the time of the first write. Until this is
                                // positive, the loop repeats the query.
                                nowUs = (audioTimestamp.nanoTime - mAudioStartTimeNs) / 1000;
                                if (nowUs > 0) {
                                    // playUs is how far the audio is ahead of this frame. Audio at
                                    // 500000 µs and a frame at 450000 µs give 50000, which is
                                    // inside the 100000 µs window, so the frame is rendered with a
                                    // 10 ms wait. A frame at 380000 µs gives 120000 and is dropped
                                    // with no wait. A frame at 520000 µs gives -20000, so the
                                    // thread sleeps 10 ms and measures again.
                                    playUs = nowUs - info.presentationTimeUs;
                                    if (playUs < 0) {
                                        Log.w(TAG, "Video is advance " + playUs + "[usec]");
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                    else if (playUs > 100000) {
                                        Log.w(TAG, "Video is delay " + playUs + "[usec]");
                                        render = false;
                                        wait = 0;
                                        break;
                                    }
                                    else {
                                        render = true;
                                        wait = 10;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Without AudioTimestamp (API below 19), the clock is wall time since
                            // the first decoded frame, and every frame is rendered. A frame at
                            // 2000000 µs seen 1950 ms after the start waits 50 ms; a late frame
                            // gets a negative wait and no sleep.
                            if (!started) {
                                startMs = System.currentTimeMillis();
                                started = true;
                            }
                            long elapsedMs = System.currentTimeMillis() - startMs;
                            render = true;
                            wait = info.presentationTimeUs / 1000 - elapsedMs;
                        }

                        // The buffer always goes back to the codec; render decides whether it is
                        // drawn on the surface.
                        mDecoder.releaseOutputBuffer(outIndex, render);
                        if (wait > 0) {
                            try {
                                Thread.sleep(wait);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }

                // The loop ends once the codec marks its output as end of stream; close() ends it
                // through the loop condition instead.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            }

            // Teardown runs on this thread, which is why init() leaves these objects alone while
            // the thread is alive.
            mDecoder.stop();
            mDecoder.release();
            mExtractor.release();
        }

        public void close() {
            mIsEosReceived = true;
        }
    }

    /**
     * Fits the view inside its current size at the video's aspect ratio. As the cast requires, the
     * view's layout parameters must be RelativeLayout ones.
     */
    private void resizeSurfaceViewForVideo(float width, float height){
        float surfaceWidth = mSurfaceView.getWidth();
        float surfaceHeight = mSurfaceView.getHeight();

        float videoSize = width / height;
        RelativeLayout.LayoutParams videoViewLayout = (RelativeLayout.LayoutParams)mSurfaceView.getLayoutParams();

        float newWidth, newHeight;
        // Comparing the two scale factors picks the limiting side. A 1080x1920 view with a
        // 1920x1080 video gives 0.5625 against about 1.78, so the width stays 1080 and the height
        // becomes 1080 / 1.78 = 607.5, which the int cast truncates to 607.
        if(surfaceWidth/width > surfaceHeight/height) {
            newWidth = surfaceHeight * videoSize;
            newHeight = surfaceHeight;
        } else {
            newWidth = surfaceWidth;
            newHeight = surfaceWidth / videoSize;
        }
        videoViewLayout.width = (int)newWidth;
        videoViewLayout.height = (int)newHeight;

        Log.d(TAG, String.format("Layout size %d, %d from video size %f, %f", videoViewLayout.width, videoViewLayout.height, width, height));
        mSurfaceView.setLayoutParams(videoViewLayout);
    }
}
