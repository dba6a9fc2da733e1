/*
 * Holds a 32-bit chunk offset table. readData reads an entry count and that many 4-byte offsets
 * into longs. writeDataWithOffset writes them back as 4-byte values with a shift added to each.
 * The layout matches the co64 atom class except that each entry here is 4 bytes wide instead of 8.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * stco (Chunk Offset Atoms)
 */
public class StcoAtom extends AtomWithVersionAndFlags {

    //=== private members =====================================================

    private static final String TAG = StcoAtom.class.getSimpleName();

    /**
     * Count as read; writing emits this value rather than the list size.
     */
    private int mNumberOfEntries;

    /**
     * Offsets are held as longs so the unsigned 4-byte values from readUInt stay non-negative.
     */
    private ArrayList<Long> mChunkOffsets;

    //=== statics =============================================================

    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_stco;
        }

        @Override
        public Atom create(long offset, int size, boolean extended) {
            return new StcoAtom(offset, size, extended);
        }

    };

    //=== constructor =========================================================

    public StcoAtom(long offset, int size, boolean extended) {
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

        mNumberOfEntries = readInt(in);
        dataReadSize += 4;

        // The result grows by 4 per entry: 10 entries add 4 + 40 bytes to the parent's count.
        for (int i=0; i<mNumberOfEntries; i++) {
            long chunkOffset = readUInt(in);
            dataReadSize += 4;

            mChunkOffsets.add(chunkOffset);
        }

        return dataReadSize;
    }

    @Override
    public void writeData(OutputStream out) throws IOException {
        writeDataWithOffset(out, 0);
    }

    /**
     * Each offset is shifted by offsetForStco as it is written, and the stored list keeps its
     * original values. writeData passes 0. Each result takes 4 bytes, matching the 4 bytes per
     * entry that readData consumes.
     */
    public void writeDataWithOffset(OutputStream out, long offsetForStco) throws IOException {
        super.writeData(out);
        writeInt(out, mNumberOfEntries);
        for (Long chunkOffset : mChunkOffsets) {
            writeUInt(out, chunkOffset + offsetForStco);
        }
    }

    public int getNumberOfEntries() {
        return mNumberOfEntries;
    }

    public List<Long> getChunkOffsets() {
        // Returns the live list, so edits through it change what the next write emits.
        return mChunkOffsets;
    }

}
