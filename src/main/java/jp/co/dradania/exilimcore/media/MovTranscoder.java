/*
 * Rewrites a MOV file as a new file in the same folder. ADPCMExtractor decodes the ADPCM audio to
 * PCM, calling back into this class, and MediaCodec re-encodes it to AAC; video samples are copied
 * unchanged from a MediaExtractor. Both streams go to one MediaMuxerWrapper, which starts only
 * when the AAC encoder reports its output format, and that same moment launches the video-copying
 * thread. Each side counts down a latch of 2 when it is done. transcode() waits on that latch,
 * reporting progress every 500 ms, then stops the muxer and returns the output path.
 */
package jp.co.dradania.exilimcore.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.exilimcore.util.FileUtil;
import jp.co.dradania.exilimcore.util.MediaCodecListUtil;
import jp.co.dradania.exilimcore.util.MediaMetadataRetrieverUtil;
import jp.co.dradania.exilimcore.util.ThreadUtil;

public class MovTranscoder implements ADPCMExtractor.DecodeHandler {
    private static final String TAG = MovTranscoder.class.getSimpleName();

    private static final int TIMEOUT_USEC = 10000;
    public static final int PROGRESS_INTERVAL_MSEC = 500;

    public interface ProgressCallback {
        void onProgress(double progress);
    }

    private ProgressCallback mProgressCallback;

    private static final String AAC_ENCODER_TYPE = "audio/mp4a-latm";
    private static final int AAC_BIT_TATE = 128000;

    private ADPCMExtractor mADPCMExtractor;
    private MediaExtractor mVideoExtractor;

    private MediaCodec mAudioEncoder;

    private MediaMuxerWrapper mMuxerWrapper;

    /**
     * Set by the side that finishes and read from other threads, hence volatile.
     */
    private volatile boolean mIsAudioFinished;
    private volatile boolean mIsVideoFinished;

    /**
     * Timestamps, in µs, of the last audio input and the last video sample written. The video
     * thread compares them to interleave the streams, and publishProgress divides them by the
     * duration.
     */
    private volatile long mAudioPrevOutputPTSUs;
    private volatile long mVideoPrevOutputPTSUs;

    private int mNumberOfChannels;
    private int mSampleRate;
    private long mDurationUs;
    private int mVideoTrackIndex;
    private ByteBuffer mVideoBuffer;
    private int mVideoBufferSize;

    /**
     * One count for the audio side and one for the video side; when there is no audio track, the
     * video thread counts down both.
     */
    private CountDownLatch mCountDownLatch = new CountDownLatch(2);
    private final MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();

    private MediaCodec.BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();

    public MovTranscoder(String src, ProgressCallback callback) throws IOException {
        // Picks an unused output name ending in "mp4.tmp" next to the source, and reads the
        // source's rotation so the muxer can carry it over. Nothing is decoded until transcode().
        mProgressCallback = callback;

        mADPCMExtractor = new ADPCMExtractor(src, this);
        File dst = calcNewFile(src, "mp4.tmp");
        dst.delete();
        mMuxerWrapper = new MediaMuxerWrapper(dst.getPath());

        mVideoExtractor = new MediaExtractor();
        mVideoExtractor.setDataSource(src);
        setOrientationHint(src);

    }

    public Date getCreationTime() {
        return mADPCMExtractor.getCreationTime();
    }

    public long getDurationUs() {
        return mDurationUs;
    }

    // MARK: --- ADPCMExtractor.DecodeHandler ---

    @Override
    public void onStartDecode(int sampleRate, int numberOfChannels, int sampleSizeInByte) {
        if (numberOfChannels > 0) {
            Log.d(TAG, "Will start ADPCM decode and AAC encode");
        }


        // The video duration is scaled by 1000 to match the microsecond timestamps that
        // publishProgress divides by it.
        mDurationUs = mADPCMExtractor.getVideoDuration() * 1000L;

        // transcode() also calls this directly with zeros when there is no audio; in that case
        // setupAudio creates no encoder.
        setupVideo();
        setupAudio(sampleRate, numberOfChannels, sampleSizeInByte);
    }

    @Override
    public boolean onDecoded(short[] decodedBuffer) {
        // Always returns true, so decoding runs to the end of the audio.
        stepAudio(decodedBuffer);
        return true;
    }

    @Override
    public void onEndDecode() {
        Log.d(TAG, "End ADPCM decode and AAC encode");

        // Blocks for a free input buffer, then queues an empty end-of-stream buffer stamped with
        // the running timestamp.
        int inputIndex = mAudioEncoder.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            mAudioEncoder.queueInputBuffer(inputIndex, 0, 0, mAudioPrevOutputPTSUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        ByteBuffer[] outputBuffers = mAudioEncoder.getOutputBuffers();
        // Drains until the end-of-stream buffer comes out; codec-config and empty buffers are
        // released without being written. If the output format is first reported during this
        // drain, the muxer and video thread start here.
        while (true) {
            int encoderStatus = mAudioEncoder.dequeueOutputBuffer(mAudioBufferInfo, TIMEOUT_USEC);
            if (encoderStatus >= 0) {
                boolean isEndOfStream = (mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (mAudioBufferInfo.size != 0 && (mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer buffer = outputBuffers[encoderStatus];
                    buffer.position(mAudioBufferInfo.offset);
                    buffer.limit(mAudioBufferInfo.offset + mAudioBufferInfo.size);
                    mMuxerWrapper.writeAudioSampleData(buffer, mAudioBufferInfo);
                }
                mAudioEncoder.releaseOutputBuffer(encoderStatus, false);
                if (isEndOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mMuxerWrapper.setAudioFormat(mAudioEncoder.getOutputFormat());
                onAudioFormatConfirmed();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mAudioEncoder.getOutputBuffers();
            }
        }
        mAudioEncoder.stop();
        mAudioEncoder.release();

        // Marks audio as done before counting down, so the video thread stops waiting on audio
        // timestamps.
        mIsAudioFinished = true;
        mCountDownLatch.countDown();
    }

    // MARK: - Transcode

    public boolean canTranscode() {
        // Checks for an encoder of the AAC MIME type; setupAudio repeats this check and skips the
        // encoder when none exists.
        return MediaCodecListUtil.isExists(AAC_ENCODER_TYPE);
    }

    public String transcode() throws IOException {
        long adpcmDurationMsec = mADPCMExtractor.parse();

        // A duration of zero or less from parse() is treated as no audio.
        if (adpcmDurationMsec > 0) {
            mADPCMExtractor.start();
        }
        else {
            // Without audio, the same setup runs with zero channels, and then the muxer and video
            // thread start at once because no encoder format will ever arrive.
            onStartDecode(0, 0, 0);
            onAudioFormatConfirmed();
        }

        try {
            // await returns false on each 500 ms timeout, which triggers a progress report; it
            // returns true once both sides have counted down.
            while (!mCountDownLatch.await(PROGRESS_INTERVAL_MSEC, TimeUnit.MILLISECONDS)) {
                publishProgress();
            }

            // The extractor and muxer are closed only after both sides have finished writing.
            mVideoExtractor.release();
            mMuxerWrapper.stop();
            mMuxerWrapper.release();

            invokeProgressCallback(1);

            Log.v(TAG, "Transcode complete");
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception ccaught in transcode: " + e);
            e.printStackTrace();
        }

        // The path is returned even when the wait was interrupted and the muxer was not stopped.
        return mMuxerWrapper.getPath();
    }

    public void removeDstFile() {
        if (mMuxerWrapper != null) {
            File file = new File(mMuxerWrapper.getPath());
            if (file.exists()) {
                Log.d(TAG, "Will remove: " + file);
                file.delete();
            }
        }
    }

    /**
     * Returns the first name in the source's folder that does not exist yet. With base name B and
     * extension "mp4.tmp", it tries B.mp4.tmp, then B 1.mp4.tmp, B 2.mp4.tmp and so on.
     */
    public static File calcNewFile(String sourcePath, String extension) {
        Log.d(TAG, "calcNewFile(" + sourcePath + ", " + extension + ")");
        File source = new File(sourcePath);
        File parent = source.getParentFile();
        String baseName = FileUtil.stringByDeletingPathExtension(source);
        String fileName = baseName + "." + extension;
        int index = 0;
        while (true) {
            File file = new File(parent, fileName);
            if (!file.exists()) {
                Log.d(TAG, "calcNewFile return " + file);
                return file;
            }
            index++;
            fileName = baseName + " " + index;
            if (extension != null) {
                fileName = fileName + "." + extension;
            }
        }
    }

    /**
     * Copies video samples on its own thread. With audio, it writes a sample only while the last
     * video timestamp is behind the last audio one, or once audio has ended, and otherwise sleeps
     * 10 ms, so the two streams stay interleaved in the file.
     */
    private class VideoTranscoder implements Runnable {
        private final String TAG = VideoTranscoder.class.getSimpleName();

        @Override
        public void run() {
            Log.d(TAG, "start");
            try {
                if (isAudioTrackExists()) {
                    while (!isVideoFinished()) {
                        if (mVideoPrevOutputPTSUs < mAudioPrevOutputPTSUs || isAudioFinished()) {
                            stepVideo();
                        } else {
                            ThreadUtil.sleep(10);
                        }
                    }
                } else {
                    // Without audio nothing paces the copy, and this thread also counts down for
                    // the missing audio side.
                    while (!isVideoFinished()) {
                        stepVideo();
                    }
                    mCountDownLatch.countDown();
                }

                mCountDownLatch.countDown();
            } catch (Throwable e) {
                // On any failure the latch is still counted down, twice when there is no audio, so
                // transcode() does not wait forever.
                e.printStackTrace();
                mCountDownLatch.countDown();
                if (!isAudioTrackExists()) {
                    mCountDownLatch.countDown();
                }
            }
            Log.d(TAG, "end");
        }
    } // VideoTranscoder

    // MARK: - Audio

    private void onAudioFormatConfirmed() {
        // The muxer starts once the audio format is known, and only then does video copying begin,
        // because samples cannot be written to a muxer that has not started.
        mMuxerWrapper.start();
        Thread videoThread = new Thread(new VideoTranscoder());
        videoThread.start();
    }

    private void setupAudio(int sampleRate, int numberOfChannels, int sampleSizeInByte) {
        try {
            mNumberOfChannels = numberOfChannels;
            mSampleRate = sampleRate;

            // The encoder is created only when there is an audio track and an AAC encoder; its
            // input size is capped at the PCM block size the decoder reports.
            if (canTranscode() && (isAudioTrackExists())) {
                // Setup AAC encoder
                MediaFormat encodeFormat = MediaFormat.createAudioFormat(AAC_ENCODER_TYPE, sampleRate, numberOfChannels);
                encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_TATE);
                encodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleSizeInByte);
                encodeFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

                mAudioEncoder = MediaCodec.createEncoderByType(AAC_ENCODER_TYPE);
                Log.v(TAG, "Did create encoder: " + mAudioEncoder.getName());
                mAudioEncoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioEncoder.start();

            } else {
                Log.w(TAG, "AAC encoder not exists");
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception caught in setupAudio: " + e);
            e.printStackTrace();
        }
    }

    private boolean isAudioTrackExists() {
        // Derived from the channel count stored by setupAudio; zero channels means no audio.
        return (mNumberOfChannels > 0);
    }

    private boolean isAudioFinished() {
        return mIsAudioFinished;
    }

    private void stepAudio(short[] PCMData) {
        // Packs the 16-bit samples into bytes in native order through a short view. The byte
        // buffer's own position stays 0, so the later put copies all length*2 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(PCMData.length * 2);
        byteBuffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(PCMData);

        ByteBuffer[] sInputBuffers = mAudioEncoder.getInputBuffers();

        // Waits without limit for an input buffer.
        int index = mAudioEncoder.dequeueInputBuffer(-1);
        if (index >= 0) {
            ByteBuffer buffer = sInputBuffers[index];
            buffer.clear();
            buffer.put(byteBuffer);
            mAudioEncoder.queueInputBuffer(index, 0, byteBuffer.capacity(), mAudioPrevOutputPTSUs, 0);
            // Timestamps are built from sample counts, not read from the file. For example, 2048
            // samples over 2 channels at 44100Hz give 2048*1000000/2/44100 = 23219 µs.
            long delta = PCMData.length * 1000000L / mNumberOfChannels / mSampleRate;

            // A delta of zero, as an empty block would give, would leave the timestamp unchanged
            // and is rejected.
            if (delta <= 0) {
                throw new AssertionError("Delta is nagative: " + delta + ", PCMData.length=" + PCMData.length);
            }

            mAudioPrevOutputPTSUs += delta;
        }

        ByteBuffer[] sOutputBuffers = mAudioEncoder.getOutputBuffers();
        int encoderStatus = 0;
        // Drains every output buffer that becomes ready within 10 ms per try; the loop ends on the
        // first INFO_TRY_AGAIN_LATER.
        while (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
            encoderStatus = mAudioEncoder.dequeueOutputBuffer(mAudioBufferInfo, TIMEOUT_USEC);

            if (encoderStatus >= 0) {
                ByteBuffer buffer = sOutputBuffers[encoderStatus];
                if (mAudioBufferInfo.size != 0) {
                    buffer.position(mAudioBufferInfo.offset);
                    buffer.limit(mAudioBufferInfo.offset + mAudioBufferInfo.size);
                }
                // Codec-config data with content is dropped; everything else, empty buffers
                // included, goes to the muxer.
                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && mAudioBufferInfo.size != 0) {
                    mAudioEncoder.releaseOutputBuffer(encoderStatus, false);
                } else {
                    mMuxerWrapper.writeAudioSampleData(buffer, mAudioBufferInfo);
                    mAudioEncoder.releaseOutputBuffer(encoderStatus, false);
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The first format change starts the muxer and the video thread.
                MediaFormat newFormat = mAudioEncoder.getOutputFormat();
                mMuxerWrapper.setAudioFormat(newFormat);
                onAudioFormatConfirmed();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.e(TAG, "Output buffers changed during encode!");
                sOutputBuffers = mAudioEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                ;
            } else {
                Log.e(TAG, "Unknown return code from dequeueOutputBuffer - " + encoderStatus);
            }
        }
    }

    // MARK: - Video

    private void setupVideo() {
        // Uses the first video track of the source, whose format goes to the muxer unchanged
        // because samples are copied without re-encoding.
        mVideoTrackIndex = findVideoTrackIndex();
        MediaFormat encodeFormat = mVideoExtractor.getTrackFormat(mVideoTrackIndex);
        mMuxerWrapper.setVideoFormat(encodeFormat);

        final String OMAX_INPUT_SIZE = "max-input-size";
        // The source track's max-input-size sets the size of the copy buffer, so the format must
        // contain that key; a sample larger than it fails in stepVideo.
        mVideoBufferSize = encodeFormat.getInteger(OMAX_INPUT_SIZE);

        mVideoBuffer = ByteBuffer.allocateDirect(mVideoBufferSize).order(ByteOrder.nativeOrder());
        mVideoExtractor.selectTrack(mVideoTrackIndex);
    }

    private boolean isVideoFinished() {
        return mIsVideoFinished;
    }

    private boolean stepVideo() {
        if (!isVideoFinished()) {
            int trackIndex = mVideoExtractor.getSampleTrackIndex();
            // A negative index means the extractor has no samples left, so an empty end-of-stream
            // sample is written and the video side is marked finished.
            if (trackIndex < 0) {
                mVideoBuffer.clear();
                mVideoBufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mMuxerWrapper.writeVideoSampleData(mVideoBuffer, mVideoBufferInfo);
                mIsVideoFinished = true;
                return true;
            }
            // Only the video track is selected on this extractor; any other index is logged and
            // the call returns false.
            if (trackIndex != mVideoTrackIndex) {
                Log.i(TAG, "trackIndex=" + trackIndex + ", mVideoTrackIndex=" + mVideoTrackIndex);
                return false;
            }

            mVideoBuffer.clear();
            int sampleSize = mVideoExtractor.readSampleData(mVideoBuffer, 0);

            if (sampleSize > 0) {
                if (sampleSize > mVideoBufferSize) {
                    Log.w(TAG, "SampleSize(" + sampleSize + ") > VideoBufferSize(" + mVideoBufferSize + ")");
                    throw new AssertionError("SampleSize(" + sampleSize + ") > VideoBufferSize(" + mVideoBufferSize + ")");
                }

                // Only the key-frame flag is carried into the muxer's buffer info.
                final int sampleFlags = mVideoExtractor.getSampleFlags();
                boolean isKeyFram = ((sampleFlags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                mVideoBufferInfo.set(0, sampleSize, mVideoExtractor.getSampleTime(), isKeyFram ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);

                mMuxerWrapper.writeVideoSampleData(mVideoBuffer, mVideoBufferInfo);

                // Recorded for interleaving with audio and for progress.
                mVideoPrevOutputPTSUs = mVideoBufferInfo.presentationTimeUs;

                mVideoExtractor.advance();
                return true;
            } else {
                Log.w(TAG, "readSampleData returns " + sampleSize);
            }
        }
        return false;
    }

    private void publishProgress() {
        double progress;
        if (isAudioTrackExists()) {
            // Each side's progress is its last timestamp over the duration, capped at 1, and with
            // audio the two values are averaged. For a 10000000 µs file with audio at 6000000 µs
            // and video at 4000000 µs, this gives (0.6 + 0.4) / 2 = 0.5.
            double a = Math.min(1, (double) mAudioPrevOutputPTSUs / (double) mDurationUs);
            double v = Math.min(1, (double) mVideoPrevOutputPTSUs / (double) mDurationUs);
            progress = (a + v) / 2;
        }
        else {
            progress = Math.min(1, (double) mVideoPrevOutputPTSUs / (double) mDurationUs);
        }

        invokeProgressCallback(progress);
    }

    private void invokeProgressCallback(double progress) {
        if (mProgressCallback != null) {
            mProgressCallback.onProgress(progress);
        }
    }

    private void setOrientationHint(String path) {
        int rotationDegrees = MediaMetadataRetrieverUtil.getOrientationHint(path);
        mMuxerWrapper.setOrientationHint(rotationDegrees);
    }

    private int findVideoTrackIndex() {
        // Returns the index of the first track with a video MIME type, or -1 when there is none.
        int trackIndex = -1;

        final String VIDEO = "video/";
        final int numTracks = mVideoExtractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            String type = mVideoExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (type.startsWith(VIDEO)) {
                trackIndex = i;
                Log.i(TAG, "\"" + type + "\" track=" + trackIndex + " found.");
                break;
            }
        }

        return trackIndex;
    }
}
