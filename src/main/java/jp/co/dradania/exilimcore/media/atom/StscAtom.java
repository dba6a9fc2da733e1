/*
 * Parses the sample-to-chunk table. After the parent's header it reads an entry count, then three
 * 4-byte integers per entry: first chunk, samples per chunk and sample description ID. Each entry
 * is kept as an immutable SampleToChunk. Entries are stored in read order and reached by index
 * through getSampleToChunk.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * stsc (Sample to Chunk Atoms)
 */
public class StscAtom extends AtomWithVersionAndFlags {

    //=== private members =====================================================

    private static final String TAG = StscAtom.class.getSimpleName();

    /**
     * Count as read. After one readData with a non-negative count it equals the number of stored
     * entries.
     */
    private int mNumberOfEntries;

    private ArrayList<SampleToChunk> mSampleToChunks;

    //=== statics =============================================================

    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_stsc;
        }

        @Override
        public Atom create(long offset, int size, boolean extended) {
            return new StscAtom(offset, size, extended);
        }

    };

    //=== constructor =========================================================

    public StscAtom(long offset, int size, boolean extended) {
        super(offset, size, extended);

        mSampleToChunks = new ArrayList<SampleToChunk>();
    }

    //=== overrides ===========================================================

    @Override
    public String toString() {
        return super.toString()
                + ", entries:" + mNumberOfEntries
                + ", sampleToChunks:" + Arrays.toString(mSampleToChunks.toArray(new SampleToChunk[0]));
    }

    @Override
    public int readData(InputStream in) throws IOException {

        int dataReadSize = super.readData(in);

        mNumberOfEntries = readInt(in);
        dataReadSize += 4;

        // Each entry takes 12 bytes, so the body adds 4 + 12 × count; 5 entries give 64 bytes
        // beyond the parent's.
        for (int i=0; i<mNumberOfEntries; i++) {

            int firstChunk = readInt(in);
            dataReadSize += 4;

            int samplesPerChunk = readInt(in);
            dataReadSize += 4;

            int sampleDescriptionID = readInt(in);
            dataReadSize += 4;

            // The three values are passed in the order they were read.
            mSampleToChunks.add(new SampleToChunk(firstChunk,samplesPerChunk, sampleDescriptionID));
        }

        return dataReadSize;
    }

    public int getNumberOfEntries() {
        return mNumberOfEntries;
    }

    /**
     * The index is 0-based in read order; anything outside 0 to size − 1 makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public SampleToChunk getSampleToChunk(int index) {
        return mSampleToChunks.get(index);
    }

    //=== inner classes =======================================================

    public static class SampleToChunk {
        /**
         * All three fields are final, so an entry cannot change after readData builds it.
         */
        public final int firstChunk;
        public final int samplesPerChunk;
        public final int sampleDescriptionID;

        public SampleToChunk(int firstChunk,
                             int samplesPerChunk,
                             int sampleDescriptionID) {
            this.firstChunk = firstChunk;
            this.samplesPerChunk = samplesPerChunk;
            this.sampleDescriptionID =sampleDescriptionID;
        }

        @Override
        public String toString() {
            return "{"
                    + "firstChunk:" + firstChunk
                    + ", samplesPerChunk:" + samplesPerChunk
                    + ", sampleDescriptionID:" + sampleDescriptionID
                    + "}";
        }
    }
}
