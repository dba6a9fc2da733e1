package jp.co.dradania.exilimcore.media;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import jp.co.dradania.exilimcore.media.atom.Atom;
import jp.co.dradania.exilimcore.media.atom.AtomParser;
import jp.co.dradania.exilimcore.media.atom.ContainerAtom;
import jp.co.dradania.exilimcore.media.atom.MdhdAtom;
import jp.co.dradania.exilimcore.media.atom.MvhdAtom;
import jp.co.dradania.exilimcore.media.atom.StcoAtom;
import jp.co.dradania.exilimcore.media.atom.StscAtom;
import jp.co.dradania.exilimcore.media.atom.StsdAtom;

/**
 * Extracts ADPCM audio from a movie file and decodes it into PCM data.
 */
public class ADPCMExtractor {
    private static final boolean DEBUG_WRITE_ADPCM_FILE = false;
    private static final boolean DEBUG_WRITE_PCM_FILE = false;
    private static final boolean DEBUG_ADD_WAV_HEADER = false;
    private static final String TAG = ADPCMExtractor.class.getSimpleName();

    private RandomAccessFile mRandomAccessFile;
    private String mPath;
    private StscAtom mStscAtom;
    private StcoAtom mStcoAtom;
    private int mNumberOfChannels;
    private int mSamplesPerPacket;
    private int mBytesPerFrame;
    private int mNumOfChunk;
    private int mChunkIndex;
    private byte[] mADPCMBuffer;
    /**
     * Holds the last onDecoded result. Once false, the producer emits the end marker on its next
     * read.
     */
    private boolean mIsContinue = true;
    private DecodeHandler mDecodeHandler;
    /**
     * Capacity 2 keeps the producer at most two decoded chunks ahead. The fair queue serves
     * waiting threads in FIFO order.
     */
    private BlockingQueue<short[]> mDecordedBuffers;
    private int mSampleRateInHz;
    private long mVideoDuration;
    private Date mCreationDate;

    private OutputStream mFileOutputStream;

    public interface DecodeHandler {
        /**
         * Call when the preparation for decoding is done.
         *
         * @param sampleRateInHz number of samples (per channel) per second
         * @param numberOfChannels 1 means monaural, 2 means stereo
         * @param maxInputSize maximum size of the decoded data of one chunk,
         *              calculated as 4096 * #channels * (max samples per chunk
         *              / samples per packet). This value is used when
         *              creating MediaFormat instance.
         */
        void onStartDecode(int sampleRateInHz, int numberOfChannels, int maxInputSize);
        /**
         * Returns false to stop reading; chunks already queued are still delivered.
         */
        boolean onDecoded(short[] data);
        void onEndDecode();
    }

    public ADPCMExtractor(String audioPath, DecodeHandler handler) {
        mPath = audioPath;
        mDecodeHandler = handler;
        mDecordedBuffers = new ArrayBlockingQueue<short[]>(2, true);
    }

    public Date getCreationTime() {
        return mCreationDate;
    }

    public long getVideoDuration() {
        return mVideoDuration;
    }

    /**
     * Returns the channel count. If any description field is 0, it returns before opening the
     * file, so the reading state stays unset.
     */
    public int parse() throws IOException {
        AtomParser parser = new AtomParser(mPath);
        ContainerAtom movieAtom = parser.parse();

        // Taken from the first track with a 'vmhd' atom, in milliseconds; -1 if there is none.
        mVideoDuration = findVideoDuration(movieAtom);
        Atom moovAtom = movieAtom.findByType(Atom.TYPE_moov);
        Iterator<Atom> trackAtomIterator = ((ContainerAtom) moovAtom).getChildren().iterator();

        ContainerAtom stblAtom = null;
        MdhdAtom mdhdAtom = null;
        // The first track with an 'smhd' atom is treated as the sound track.
        while (trackAtomIterator.hasNext()) {
            Atom trakAtom = trackAtomIterator.next();
            if (trakAtom.isEqualToType(Atom.TYPE_trak)) {
                Atom mdiaAtom = ((ContainerAtom) trakAtom).findByType(Atom.TYPE_mdia);
                Atom minfAtom = ((ContainerAtom) mdiaAtom).findByType(Atom.TYPE_minf);
                Atom smhdAtom = ((ContainerAtom) minfAtom).findByType(Atom.TYPE_smhd);
                if (smhdAtom != null) {
                    stblAtom = (ContainerAtom) ((ContainerAtom) minfAtom).findByType(Atom.TYPE_stbl);
                    mdhdAtom = (MdhdAtom) ((ContainerAtom) mdiaAtom).findByType(Atom.TYPE_mdhd);
                    break;
                }
            }
        }

        if (stblAtom != null && mdhdAtom != null) {
            // The sound track's time scale serves as the sample rate in Hz.
            mSampleRateInHz = mdhdAtom.getTimeScale(); // found from mdhd
            mCreationDate = mdhdAtom.getCreationTime();

            // find information from atoms below the sound track's 'stbl':
            //   stsc -> samples per chunk
            //   stco -> chunk offsets
            //   stsd -> sound sample description
            mStscAtom = (StscAtom) stblAtom.findByType(Atom.TYPE_stsc);
            if (mStscAtom == null) {
                throw new AssertionError("'stsc' atom not found.");
            }
            mStcoAtom = (StcoAtom) stblAtom.findByType(Atom.TYPE_stco);
            if (mStcoAtom == null) {
                throw new AssertionError("'stco' atom not found.");
            }
            mNumOfChunk = mStcoAtom.getNumberOfEntries();
            mChunkIndex = 0;
            StsdAtom stsdAtom = (StsdAtom) stblAtom.findByType(Atom.TYPE_stsd);
            // 0x6D730011: data format of the ADPCM sound sample description
            StsdAtom.SoundSampleDescription sampleDesc = (StsdAtom.SoundSampleDescription) stsdAtom
                    .findByType(1836253201);
            // Without a matching description the fields stay 0, and parse returns before opening
            // the file.
            if (sampleDesc != null) {
                mNumberOfChannels = sampleDesc.numberOfChannels;

                // Only version-1 descriptions supply samples per packet and bytes per frame. Any
                // other version leaves them 0.
                if (sampleDesc instanceof StsdAtom.SoundSampleDescriptionVer1) {
                    StsdAtom.SoundSampleDescriptionVer1 descV1 = (StsdAtom.SoundSampleDescriptionVer1) sampleDesc;
                    mSamplesPerPacket = descV1.samplesPerPacket;
                    mBytesPerFrame = descV1.bytesPerFrame;
                }
            }
        }
        // Falls back to the movie header when the sound track gave no creation time.
        if (mCreationDate == null) {
            // find information in 'mvhd'
            Atom mvhdAtom = ((ContainerAtom) movieAtom.findByType(Atom.TYPE_moov)).
                    findByType(Atom.TYPE_mvhd);
            if (mvhdAtom != null) {
                mCreationDate = ((MvhdAtom) mvhdAtom).getCreationTime();
                Log.v(TAG, "CreationDate found in 'mvhd': " + mCreationDate);
            } else {
                Log.w(TAG, "'mvhd' not found");
            }
        }
        Log.v(TAG, "NumberOfChannels=" + mNumberOfChannels +
                ", SamplesPerPacket=" + mSamplesPerPacket +
                ", BytesPerFrame=" + mBytesPerFrame);
        if (mNumberOfChannels == 0 || mSamplesPerPacket == 0 || mBytesPerFrame == 0) {
            return mNumberOfChannels;
        }
        mRandomAccessFile = new RandomAccessFile(mPath, "r");
        // Bounding mBytesPerFrame by the file length caps the buffer allocated below.
        if (mNumberOfChannels < 0 || mSamplesPerPacket < 0 || mBytesPerFrame < 0
                || mBytesPerFrame > mRandomAccessFile.length()) {
            mRandomAccessFile.close();
            mRandomAccessFile = null;
            throw new IOException("Invalid sound sample description");
        }
        mADPCMBuffer = new byte[mBytesPerFrame];

        return mNumberOfChannels;
    }

    /**
     * Start reading and decoding in a producer thread and passing the decoded data
     * to the handler in a consumer thread
     */
    public void start() {
        new Thread(new Producer()).start();
        new Thread(new Consumer()).start();
    }

    /**
     * Read ADPCM data from the given file, and decodes it into PCM data.
     * This method uses chunk's data offsets found from 'stco' atoms
     * and 'samples per chunk' table in stsc atoms.
     *
     * @return PCM data decoded from ADPCM data read from the file,
     *         or a one-element array marking the end
     * @throws IOException
     */
    private short[] readAndDecodeChunk() throws IOException {
        // A one-element array is the end signal checked by both the producer and the consumer.
        if (mChunkIndex >= mNumOfChunk || !mIsContinue) {
            short[] endMarker = new short[1];
            return endMarker;
        }

        int samplesPerChunk = findSamplesPerChunk(mChunkIndex);
        int bufLenPerFrame = mSamplesPerPacket * mNumberOfChannels;
        // Advances the chunk index here, so each call consumes exactly one 'stco' entry.
        long pos = mStcoAtom.getChunkOffsets().get(mChunkIndex++);
        mRandomAccessFile.seek(pos);
        // One packet per chunk. Example: 64 samples per packet in stereo keeps 128 shorts of the 2
        // * mBytesPerFrame decoded.
        if (samplesPerChunk == mSamplesPerPacket) {
            short[] outPCMBuffer = readAndDecodeOneSegment();
            outPCMBuffer = Arrays.copyOf(outPCMBuffer, bufLenPerFrame);
            return outPCMBuffer;
        } else {
            long bufLenLong = (long) samplesPerChunk * mNumberOfChannels;
            // Rejects chunks that are not a whole number of packets, a packet whose PCM exceeds
            // the decode buffer, a length beyond int range, or packet bytes beyond the file
            // length.
            if (samplesPerChunk < 0 || samplesPerChunk % mSamplesPerPacket != 0
                    || bufLenPerFrame > mBytesPerFrame * 2L
                    || bufLenLong > Integer.MAX_VALUE
                    || (long) (samplesPerChunk / mSamplesPerPacket) * mBytesPerFrame
                            > mRandomAccessFile.length()) {
                throw new IOException("Invalid samples per chunk: " + samplesPerChunk);
            }
            int bufLen = (int) bufLenLong;
            int destPos = 0;
            short[] pcmBuffer = new short[bufLen];
            // Example: 1024 samples per chunk, 256 per packet in stereo give bufLen 2048 and 4
            // reads of 512 shorts.
            for (int i = 0; i < bufLen; i += bufLenPerFrame) {
                short[] outPCMBuffer = readAndDecodeOneSegment();
                System.arraycopy(outPCMBuffer, 0, pcmBuffer, destPos, bufLenPerFrame);
                destPos += bufLenPerFrame;
            }
            return pcmBuffer;
        }
    }

    /**
     * Read and decode ADPCM stream data for mBytesPerFrame length.
     *
     * @return PCM data
     * @throws IOException
     */
    private short[] readAndDecodeOneSegment() throws IOException {
        // Reads one frame from the current position; consecutive calls advance through the chunk.
        mRandomAccessFile.read(mADPCMBuffer);
        short[] outPCMBuffer = new short[mBytesPerFrame * 2];
        // Channel counts other than 1 or 2 return an all-zero buffer.
        if (mNumberOfChannels == 2) {
            int extCode = 1;
            ADPCMDecoder.fPCMDl_Strb_SetFrameADPCM2ch(outPCMBuffer, outPCMBuffer,
                    mSamplesPerPacket * 4, mADPCMBuffer, mSamplesPerPacket, extCode); // stereo
        } else if (mNumberOfChannels == 1) {
            int extCode = 0;
            ADPCMDecoder.fPCMDl_Strb_SetFrameADPCM(outPCMBuffer, outPCMBuffer,
                    mSamplesPerPacket * 2, mADPCMBuffer, mSamplesPerPacket, extCode); // monaural
        }
        return outPCMBuffer;
    }

    /**
     * @return maximum input size
     */
    private int calcMaxInputSize() {
        // Example: at most 1024 samples per chunk, 256 per packet and 2 channels give 4096 * 2 * 4
        // = 32768.
        int maxSamplesPerChunk = findMaxSamplesPerChunk();
        int maxPacketsPerChunk = maxSamplesPerChunk / mSamplesPerPacket;

        // 4096 per channel for each packet of the largest chunk
        return 4096 * mNumberOfChannels * maxPacketsPerChunk;
    }

    /**
     * Find the number of samples in the chunk with the given chunk serial number,
     * based on data in 'sample per chunk' tables stored in 'stsc' atom.
     * If the table has only one entry, every chunk contains the same number of samples.
     *
     * @param chunkSerialNo serial number of each chunk, starting at 0.
     * @return the number of samples of the chunk; the last entry's value if no
     *         later entry starts after the chunk.
     */
    private int findSamplesPerChunk(int chunkSerialNo) {
        if (mStscAtom.getNumberOfEntries() == 1) {
            return samplesPerChunkAt(0);
        }

        int samplesPerChunk = 0;
        int numberOfEntries = mStscAtom.getNumberOfEntries();
        for (int index = 0; index < numberOfEntries; index++) {
            // 'stsc' first-chunk numbers start at 1, hence the +1. The entry before the first one
            // starting later applies. Example: with entries (1, 1024) and (5, 512), chunk 3 gets
            // 1024 and chunk 4 gets 512.
            if ((chunkSerialNo + 1) < firstChunkAt(index)) {
                samplesPerChunk = samplesPerChunkAt(index - 1);
                break;
            }
        }
        // No later entry starts after this chunk, so the last entry applies.
        if (samplesPerChunk == 0) {
            samplesPerChunk = samplesPerChunkAt(numberOfEntries - 1);
        }

        return samplesPerChunk;
    }

    /**
     * @param index
     * @return the 'first chunk' at the given index in stsc atom
     */
    private int firstChunkAt(int index) {
        return mStscAtom.getSampleToChunk(index).firstChunk;
    }

    /**
     * @param index
     * @return the 'samples per chunk' at the given index in stsc atom
     */
    private int samplesPerChunkAt(int index) {
        return mStscAtom.getSampleToChunk(index).samplesPerChunk;
    }

    /**
     * @return the max value of number of samples per chunk
     *         defined by 'samples per chunk' table in 'stsc' atom
     */
    private int findMaxSamplesPerChunk() {
        // Stays 0 when the table has no entries.
        int max = 0;
        int numberOfEntries = mStscAtom.getNumberOfEntries();
        for (int index = 0; index < numberOfEntries; index++) {
            int samplesPerEntry = samplesPerChunkAt(index);
            if (samplesPerEntry > max) {
                max = samplesPerEntry;
            }
        }
        return max;
    }

    private long findVideoDuration(ContainerAtom movieAtom) {
        Atom moovAtom = movieAtom.findByType(Atom.TYPE_moov);
        Iterator<Atom> trackAtomIterator = ((ContainerAtom) moovAtom).getChildren().iterator();

        MdhdAtom mdhdAtom = null;
        while (trackAtomIterator.hasNext()) {
            Atom trakAtom = trackAtomIterator.next();
            if (trakAtom.isEqualToType(Atom.TYPE_trak)) {
                Atom mdiaAtom = ((ContainerAtom) trakAtom).findByType(Atom.TYPE_mdia);
                Atom minfAtom = ((ContainerAtom) mdiaAtom).findByType(Atom.TYPE_minf);
                Atom vmhdAtom = ((ContainerAtom) minfAtom).findByType(Atom.TYPE_vmhd);
                if (vmhdAtom != null) {
                    mdhdAtom = (MdhdAtom) ((ContainerAtom) mdiaAtom).findByType(Atom.TYPE_mdhd);
                    break;
                }
            }
        }
        long videoDuration = -1;
        if (mdhdAtom != null) {
            // Converts time-scale units to milliseconds. Example: duration 90000 at time scale
            // 30000 gives 3000.
            videoDuration = 1000L * mdhdAtom.getDuration() / mdhdAtom.getTimeScale();
            Log.i(TAG, "Duration=" + videoDuration + "[msec]");
        }
        return videoDuration;
    }

    /**
     * Calls onStartDecode, then onDecoded per chunk until the end marker, then onEndDecode. An
     * exception is logged and skips onEndDecode.
     */
    class Consumer implements Runnable {
        @Override
        public void run() {
            try {
                mDecodeHandler.onStartDecode(mSampleRateInHz, mNumberOfChannels, calcMaxInputSize());
                while (true) {
                    short[] data = mDecordedBuffers.take();
                    if (data.length == 1) {
                        break;
                    }

                    mIsContinue = mDecodeHandler.onDecoded(data);
                }
                mDecodeHandler.onEndDecode();
            } catch (Exception e) {
                Log.e(TAG, "Exception caught in Consumer::run(): " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues the end marker before closing the file. On an exception the end marker is still
     * queued and the file is closed.
     */
    class Producer implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    short[] data = readAndDecodeChunk();
                    // Blocks while two chunks are already waiting.
                    mDecordedBuffers.put(data);
                    if (data.length == 1) {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception caught in Producer::run(): " + e);
                e.printStackTrace();
                try {
                    mDecordedBuffers.put(new short[1]);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            } finally {
                if (mRandomAccessFile != null) {
                    try {
                        mRandomAccessFile.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception caught in Producer::run(): " + e);
                    }
                }
            }
        }
    }
}
