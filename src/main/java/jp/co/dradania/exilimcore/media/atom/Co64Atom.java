/*
 * Holds a table of 64-bit chunk offsets. readData fills the table from a stream after the
 * version-and-flags header, and writeDataWithOffset writes it back with a constant added to every
 * offset. The entry count and the offset list are kept separately: readData sets both, and writing
 * emits the stored count followed by whatever the list holds. The static Creator pairs the co64
 * type with a constructor so a type-keyed factory can build this atom from an offset and a size.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 64-bit chunk offset atom class
 */
public class Co64Atom extends AtomWithVersionAndFlags {

    //=== private members =====================================================

    private static final String TAG = Co64Atom.class.getSimpleName();

    /**
     * Entry count as read from the stream. writeDataWithOffset writes this value rather than the
     * list's size, so the two must agree if the list is edited.
     */
    private int mNumberOfEntries;

    private ArrayList<Long> mChunkOffsets;

    //=== statics =============================================================

    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_co64;
        }

        @Override
        public Atom create(long offset, int size, boolean extended) {
            return new Co64Atom(offset, size, extended);
        }

    };

    //=== constructor =========================================================

    public Co64Atom(long offset, int size, boolean extended) {
        super(offset, size, extended);

        mChunkOffsets = new ArrayList<Long>();
    }

    //=== overrides ===========================================================

    @Override
    public String toString() {
        return super.toString()
                + ", entries:" + mNumberOfEntries
                + ", chunkOffsets:" + Arrays.toString(mChunkOffsets.toArray(new Long[0]));
    }

    @Override
    public int readData(InputStream in) throws IOException {

        int dataReadSize = super.readData(in);

        // A count of zero or less makes the loop below run no times and leaves the list empty.
        mNumberOfEntries = readInt(in);
        dataReadSize += 4;

        // Each entry adds 8 bytes, so the result is the parent's bytes + 4 + 8 × count; for 3
        // entries that is the parent's bytes + 28.
        for (int i=0; i<mNumberOfEntries; i++) {
            long chunkOffset = readInt64(in);
            dataReadSize += 8;

            mChunkOffsets.add(chunkOffset);
        }

        return dataReadSize;
    }

    @Override
    public void writeData(OutputStream out) throws IOException {
        writeDataWithOffset(out, 0);
    }

    /**
     * Adds offsetForCo64 to each stored offset as it is written and leaves the list unchanged. For
     * example, a stored 1000 with offsetForCo64 = 512 is written as 1512. writeData passes 0, so
     * offsets go out as they were read.
     */
    public void writeDataWithOffset(OutputStream out, long offsetForCo64) throws IOException {
        super.writeData(out);
        writeInt(out, mNumberOfEntries);
        for (Long chunkOffset : mChunkOffsets) {
            writeInt64(out, chunkOffset + offsetForCo64);
        }
    }

    //=== exposed methods =====================================================

    /**
     * Number of entries.
     * @return - number of entries
     */
    public int getNumberOfEntries() {
        return mNumberOfEntries;
    }

    /**
     * Chunk offsets.
     * @return - chunk offsets
     */
    public List<Long> getChunkOffsets() {
        // Returns the live list, so changes made through it show up in toString and in the next
        // write.
        return mChunkOffsets;
    }
}
