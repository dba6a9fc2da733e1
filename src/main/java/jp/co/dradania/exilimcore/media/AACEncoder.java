package jp.co.dradania.exilimcore.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.dradania.exilimcore.util.FileUtil;

/**
 * AAC Encoder
 */
public class AACEncoder implements ADPCMExtractor.DecodeHandler {
    private static final String TAG = AACEncoder.class.getSimpleName();

    /**
     * Bit rate in bits per second for the AAC track.
     */
    private static final int AAC_BIT_TATE = 64000;

    private MediaCodec mEncoder;
    private final MediaMuxer mMediaMuxer;
    private int mTrackIndex;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * Presentation time stamped on each queued input buffer; it starts at 0 and grows by one
     * buffer's duration per queued chunk.
     */
    private long mPrevOutputPTSUs = 0;
    private ADPCMExtractor mADPCMExtractor;
    private int mSampleRate;
    private int mChannelCount;
    private boolean mMuxerStarted = false;

    private static final int TIMEOUT_USEC = 10000;

    /**
     * Constructor.
     * Prepares extraction of the ADPCM audio in the file specified by the given path
     * and creates a MediaMuxer that writes the AAC encoded audio into a '.m4a' file
     * in the same directory.
     *
     * @param path  Input audio file path
     * @param muxer not used
     * @throws IOException
     */
    public AACEncoder(String path, MediaMuxer muxer)
            throws IOException {
        mADPCMExtractor = new ADPCMExtractor(path, this);

        // Adjust extension of the encoded file to '.m4a'
        String m4aFilename = FileUtil.stringByDeletingPathExtension(new File(path)) + ".m4a";
        // The .m4a file is written into the same directory as the input file.
        File m4aFile = new File(new File(path).getParent(), m4aFilename);
        // Removes any earlier output of the same name before the muxer creates the file.
        m4aFile.delete();
        Log.i(TAG, "" + m4aFile.getPath());
        mMediaMuxer = new MediaMuxer(m4aFile.getPath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Runs on the consumer thread before any onDecoded call. If encoder creation fails, the
     * exception is only printed and mEncoder stays unset.
     */
    @Override
    public void onStartDecode(int sampleRateInHz, int numberOfChannels, int maxInputSize) {
        Log.d(TAG, "start");
        mSampleRate = sampleRateInHz;
        mChannelCount = numberOfChannels;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, sampleRateInHz, numberOfChannels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_TATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
            mBufferInfo = new MediaCodec.BufferInfo();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onDecoded(short[] pcmBuffer) {
        // Each 16-bit sample takes two bytes.
        int size = pcmBuffer.length * 2;
        ByteBuffer bb = ByteBuffer.allocate(size);
        // Writing through the short view leaves bb's own position at 0 and its limit at size, so
        // the whole buffer is copied below without a flip.
        bb.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcmBuffer);

        ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();
        // wait without timeout until the encoder has an input buffer available
        int inputBufferIndex = mEncoder.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            // prepare input buffer
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();

            if (bb != null) {
                inputBuffer.put(bb);
            }
            // queue PCM data to the encoder
            mEncoder.queueInputBuffer(inputBufferIndex, 0, size, mPrevOutputPTSUs, 0);
            // advance the presentation time by the duration of this buffer in microseconds
            long duration = (long) (pcmBuffer.length / mChannelCount) * 1000000L / mSampleRate;
            // Example: 2048 shorts of 44100Hz stereo give 1024 * 1000000 / 44100 = 23219 added
            // to the time stamp.
            mPrevOutputPTSUs += duration;
        }
        // drain encoded data and write them to muxer
        ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();
        int outputBufferIndex = 0;
        // Starts at 0 so the loop runs at least once. It keeps draining until a 10 ms wait yields
        // no output.
        while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // An empty buffer keeps its position and limit, so only real payload is bounded to
                // offset..offset+size.
                if (mBufferInfo.size != 0) {
                    outputBuffer.position(mBufferInfo.offset);
                    outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                }
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        && (mBufferInfo.size != 0)) {
                    // codec config data is not written to the muxer
                    mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                } else {
                    // write encoded data to muxer
                    mMediaMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                    mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Should happen before receiving data or writing to the outputBuffers[],
                // which satisfies the condition below
                MediaFormat newFormat = mEncoder.getOutputFormat();
                // addTrack should only be called once.
                mTrackIndex = mMediaMuxer.addTrack(newFormat);
                // The muxer only accepts samples after start, so nothing is written until the
                // encoder has reported its output format.
                mMediaMuxer.start();
                mMuxerStarted = true;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.e(TAG, "Output buffers changed during encode!");
                outputBuffers = mEncoder.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // nothing to do here because MediaCodec#dequeueOutputBuffer(TIMEOUT_USEC)
                // will wait for maximum TIMEOUT_USEC(10msec) on each call
            } else {
                Log.e(TAG, "Unknown return code from dequeueOutputBuffer - "
                        + outputBufferIndex);
            }
        }
        // Always true, so the extractor keeps feeding chunks until the file ends.
        return true;
    }

    @Override
    public void onEndDecode() {
        // signal end of stream to the encoder and drain the remaining encoded data
        int inputBufferIndex = mEncoder.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            mEncoder.queueInputBuffer(inputBufferIndex, 0, 0, mPrevOutputPTSUs,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                boolean eos = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (mBufferInfo.size != 0 && mMuxerStarted
                        && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    outputBuffer.position(mBufferInfo.offset);
                    outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMediaMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                if (eos) {
                    break;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!mMuxerStarted) {
                    mTrackIndex = mMediaMuxer.addTrack(mEncoder.getOutputFormat());
                    mMediaMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mEncoder.getOutputBuffers();
            }
        }

        if (mMuxerStarted) {
            mMediaMuxer.stop();
        }
        mMediaMuxer.release();

        mEncoder.stop();
        mEncoder.release();

        Log.d(TAG, "end");
    }

    public void parse() throws IOException {
        // parse() must come first because the threads started by start() read the fields it sets.
        mADPCMExtractor.parse();
        mADPCMExtractor.start();
    }
}
