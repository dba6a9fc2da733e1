/*
 * Parses the sample description table. After the parent's header it reads an entry count, then for
 * each entry a size, a four-character data format, six dropped bytes and a data reference index.
 * Entries whose format equals DVI_INTEL_IMA_FORMAT also get sound fields, plus four more ints when
 * their version is 1; every other format keeps only the common fields. Any bytes an entry's
 * declared size covers beyond what was parsed are skipped, so the next entry starts in the right
 * place. findByType later returns the first parsed entry with a given format.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sample description atom class
 */
public class StsdAtom extends AtomWithVersionAndFlags {

    //=== private members =====================================================

    private static final String TAG = StsdAtom.class.getSimpleName();

    /**
     * Count as read; the loop runs no times when it is zero or negative.
     */
    private int mNumberOfEntries;

    private ArrayList<SampleDescription> mSampleDescriptions;

    //=== statics =============================================================

    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_stsd;
        }

        @Override
        public Atom create(long offset, int size, boolean extended) {
            return new StsdAtom(offset, size, extended);
        }

    };

    //=== constants ===========================================================

    public static final int DVI_INTEL_IMA_FORMAT = 0x6D730011;

    //=== constructor =========================================================

    public StsdAtom(long offset, int size, boolean extended) {
        super(offset, size, extended);

        mSampleDescriptions = new ArrayList<SampleDescription>();
    }

    //=== overrides ===========================================================

    @Override
    public String toString() {
        return super.toString()
                + ", entries:" + mNumberOfEntries
                + ", sampleDescriptions:" + Arrays.toString(mSampleDescriptions.toArray(new SampleDescription[0]));
    }

    @Override
    public int readData(InputStream in) throws IOException {

        int dataReadSize = super.readData(in);

        mNumberOfEntries = readInt(in);
        dataReadSize += 4;

        for (int i=0; i<mNumberOfEntries; i++) {

            // Running total at the start of the entry, taken before its size field is read, so the
            // declared size is measured from that field onward.
            int entryStart = dataReadSize;

            int sampleDescriptionSize = readInt(in);
            dataReadSize += 4;

            int dataFormat = readInt(in);
            dataReadSize += 4;

            // Six bytes are read and discarded before the data reference index. They are still
            // counted so the size arithmetic below stays correct.
            readInt(in);
            readShort(in);
            dataReadSize += 6;

            short dataReferenceIndex = readShort(in);
            dataReadSize += 2;

            SampleDescription sampleDescription;

            // Only this one format gets the sound layout. Any other format, including other sound
            // formats, falls to the plain SampleDescription, and the rest of its bytes are skipped
            // below.
            if (dataFormat == DVI_INTEL_IMA_FORMAT) {

                // The sound part adds 20 bytes: 2 + 2 + 4 + 2 + 2 + 2 + 2 + 4.
                short version = readShort(in);
                dataReadSize += 2;

                short revisionLevel = readShort(in);
                dataReadSize += 2;

                int vendor = readInt(in);
                dataReadSize += 4;

                short numberOfChannels = readShort(in);
                dataReadSize += 2;

                short sampleSize = readShort(in);
                dataReadSize += 2;

                short compressionID = readShort(in);
                dataReadSize += 2;

                short packetSize = readShort(in);
                dataReadSize += 2;

                long sampleRate = readUInt(in);
                dataReadSize += 4;

                // Version 1 adds 16 more bytes; any other version value gets the shorter
                // SoundSampleDescription.
                if (version == 1) {

                    int samplesPerPacket = readInt(in);
                    dataReadSize += 4;

                    int bytesPerPacket = readInt(in);
                    dataReadSize += 4;

                    int bytesPerFrame = readInt(in);
                    dataReadSize += 4;

                    int bytesPerSample = readInt(in);
                    dataReadSize += 4;

                    sampleDescription = new SoundSampleDescriptionVer1(sampleDescriptionSize, dataFormat, dataReferenceIndex,
                            version, revisionLevel, vendor, numberOfChannels, sampleSize, compressionID, packetSize, sampleRate,
                            samplesPerPacket, bytesPerPacket, bytesPerFrame, bytesPerSample);

                } else {

                    sampleDescription = new SoundSampleDescription(sampleDescriptionSize, dataFormat, dataReferenceIndex,
                            version, revisionLevel, vendor, numberOfChannels, sampleSize, compressionID, packetSize, sampleRate);
                }

            } else {
                sampleDescription = new SampleDescription(sampleDescriptionSize, dataFormat, dataReferenceIndex);
            }

            mSampleDescriptions.add(sampleDescription);

            // Bytes declared but not parsed. A plain entry reads 16 bytes (4 + 4 + 6 + 2), so a
            // declared size of 36 leaves 20 to skip. A version-1 sound entry reads 16 + 20 + 16 =
            // 52 bytes. When the declared size is at or below what was read, nothing is skipped.
            int remaining = sampleDescriptionSize - (dataReadSize - entryStart);
            if (remaining > 0) {
                skipFully(in, remaining);
                dataReadSize += remaining;
            }
        }

        return dataReadSize;
    }

    /**
     * Loops because skip may move fewer bytes than asked, or none. When skip returns 0 or less, a
     * single read() tells the cases apart: end of stream throws EOFException, while a stream that
     * merely will not skip advances by one byte.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    //=== exposed methods =====================================================

    public SampleDescription findByType(int typeToFind) {

        // Returns the first entry in read order whose dataFormat equals typeToFind, or null when
        // none matches or the table is empty.
        for (SampleDescription e : mSampleDescriptions) {
            if (e.dataFormat == typeToFind) {
                return e;
            }
        }

        return null;
    }

    //=== inner classes =======================================================

    public static class SampleDescription {
        /**
         * Declared byte length of the whole entry, counted from its own size field, as readData
         * measures it when skipping the remainder.
         */
        public final int sampleDescriptionSize;
        public final int dataFormat;
        public final short dataReferenceIndex;

        public SampleDescription(int sampleDescriptionSize, int dataFormat, short dataReferenceIndex) {
            this.sampleDescriptionSize = sampleDescriptionSize;
            this.dataFormat = dataFormat;
            this.dataReferenceIndex = dataReferenceIndex;
        }

        /**
         * Subclasses extend this text by calling super first, so toString on any subclass lists
         * the common fields before its own.
         */
        protected String desription() {
            return "sampleDescriptionSize:" + sampleDescriptionSize
                    + ", dataFormat:" + AtomUtil.stringFromFourCharCode(dataFormat)
                    + ", dataReferenceIndex:" + dataReferenceIndex;
        }

        @Override
        public String toString() {
            return "{" +
                    desription() +
                    '}';
        }
    }

    public static class SoundSampleDescription extends SampleDescription {
        public final short version;
        public final short revisionLevel;
        public final int vendor;
        public final short numberOfChannels;
        public final short sampleSize;
        public final short compressionID;
        public final short packetSize;
        /**
         * Raw 4-byte value as read; sampleRate() gives the scaled form.
         */
        public final long sampleRate;

        public SoundSampleDescription(int sampleDescriptionSize, int dataFormat, short dataReferenceIndex,
                                      short version, short revisionLevel, int vendor, short numberOfChannels,
                                      short sampleSize, short compressionID, short packetSize, long sampleRate) {
            super(sampleDescriptionSize, dataFormat, dataReferenceIndex);

            this.version = version;
            this.revisionLevel = revisionLevel;
            this.vendor = vendor;
            this.numberOfChannels = numberOfChannels;
            this.sampleSize = sampleSize;
            this.compressionID = compressionID;
            this.packetSize = packetSize;
            this.sampleRate = sampleRate;
        }

        /**
         * Divides the raw value by 65536, treating the low 16 bits as a fraction. For example, a
         * raw 2890137600 becomes 44100.0, and a raw 98304 becomes 1.5.
         */
        public String sampleRate() {
            return String.valueOf(sampleRate / 65536.0);
        }

        @Override
        protected String desription() {
            return super.desription()
                    + ", version:" + version
                    + ", revisionLevel:" + revisionLevel
                    + ", vendor:" + vendor
                    + ", numberOfChannels:" + numberOfChannels
                    + ", sampleSize:" + sampleSize
                    + ", compressionID:" + compressionID
                    + ", packetSize:" + packetSize
                    + ", sampleRate:" + sampleRate();
        }
    }

    /**
     * Built only when version is 1. It adds the four ints that readData reads after the sample
     * rate.
     */
    public static class SoundSampleDescriptionVer1 extends SoundSampleDescription {
        public final int samplesPerPacket;
        public final int bytesPerPacket;
        public final int bytesPerFrame;
        public final int bytesPerSample;

        public SoundSampleDescriptionVer1(int sampleDescriptionSize, int dataFormat, short dataReferenceIndex,
                                          short version, short revisionLevel, int vendor, short numberOfChannels,
                                          short sampleSize, short compressionID, short packetSize, long sampleRate,
                                          int samplesPerPacket, int bytesPerPacket, int bytesPerFrame, int bytesPerSample) {
            super(sampleDescriptionSize, dataFormat, dataReferenceIndex,
                    version, revisionLevel, vendor, numberOfChannels, sampleSize, compressionID, packetSize, sampleRate);

            this.samplesPerPacket = samplesPerPacket;
            this.bytesPerPacket = bytesPerPacket;
            this.bytesPerFrame = bytesPerFrame;
            this.bytesPerSample = bytesPerSample;
        }

        @Override
        protected String desription() {
            return super.desription()
                    + ", samplesPerPacket:" + samplesPerPacket
                    + ", bytesPerPacket:" + bytesPerPacket
                    + ", bytesPerFrame:" + bytesPerFrame
                    + ", bytesPerSample:" + bytesPerSample;
        }
    }

}
