/*
 * Parses the sample size table. After the parent's header it reads a common sample size and an
 * entry count. Per-sample sizes are collected only when the common size is zero. The class offers
 * reading and toString; the collected values stay private to it.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * stsz (Sample Size Atoms)
 */
public class StszAtom extends AtomWithVersionAndFlags {

    //=== private members =====================================================

    private static final String TAG = StszAtom.class.getSimpleName();

    /**
     * When non-zero, the per-sample list stays empty even though mNumberOfEntries may be large,
     * and no further bytes are read.
     */
    private int mSampleSize;

    private int mNumberOfEntries;

    private ArrayList<Integer> mSampleSizes;

    //=== statics =============================================================

    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_stsz;
        }

        @Override
        public Atom create(long offset, int size, boolean extended) {
            return new StszAtom(offset, size, extended);
        }

    };

    //=== constructor =========================================================

    public StszAtom(long offset, int size, boolean extended) {
        super(offset, size, extended);

        mSampleSizes = new ArrayList<Integer>();
    }

    //=== overrides ===========================================================

    @Override
    public String toString() {
        return super.toString()
                + ", sample_size:" + mSampleSize
                + ", entries:" + mNumberOfEntries
                + ", sampleSizes:" + Arrays.toString(mSampleSizes.toArray(new Integer[0]));
    }

    @Override
    public int readData(InputStream in) throws IOException {

        int dataReadSize = super.readData(in);

        // The two leading fields always add 8 bytes to the parent's count.
        mSampleSize = readInt(in);
        dataReadSize += 4;

        mNumberOfEntries = readInt(in);
        dataReadSize += 4;

        // per-sample sizes follow only when no common sample size is given
        if (mSampleSize == 0) {
            // A common size of 0 with 4 entries reads 16 more bytes, making this body 8 + 16 = 24
            // bytes; a common size of 512 with 4 entries reads only the 8 leading bytes.
            for (int i = 0; i < mNumberOfEntries; i++) {
                int sampleSize = readInt(in);
                dataReadSize += 4;

                mSampleSizes.add(sampleSize);
            }
        }

        return dataReadSize;
    }
}
