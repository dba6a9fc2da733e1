/*
 * Parses the time-to-sample table. After the parent's header it reads an entry count, then pairs
 * of 4-byte integers, each kept as an immutable TimeToSample holding a sample count and a sample
 * duration. Callers read the stored count and the live list through getters. The class reads and
 * describes the table but does not write it.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * stts (Decoding Time to Sample Atoms)
 */
public class SttsAtom extends AtomWithVersionAndFlags {

    //=== private members =====================================================

    private static final String TAG = SttsAtom.class.getSimpleName();

    /**
     * Count as read. After one readData with a non-negative count, the list holds this many
     * entries.
     */
    private int mNumberOfEntries;

    private ArrayList<TimeToSample> mTimeToSamples;

    //=== statics =============================================================

    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_stts;
        }

        @Override
        public Atom create(long offset, int size, boolean extended) {
            return new SttsAtom(offset, size, extended);
        }

    };

    //=== constructor =========================================================

    public SttsAtom(long offset, int size, boolean extended) {
        super(offset, size, extended);

        mTimeToSamples = new ArrayList<TimeToSample>();
    }

    //=== overrides ===========================================================

    @Override
    public String toString() {
        return super.toString()
                + ", entries:" + mNumberOfEntries
                + ", timeToSamples:" + Arrays.toString(mTimeToSamples.toArray(new TimeToSample[0]));
    }

    // === exposed methods ================================================================================================

    public int getNumberOfEntries() {
        return mNumberOfEntries;
    }

    public List<TimeToSample> getTimeToSamples() {
        // Returns the live list, so edits through it change what toString reports.
        return mTimeToSamples;
    }

    @Override
    public int readData(InputStream in) throws IOException {

        int dataReadSize = super.readData(in);

        mNumberOfEntries = readInt(in);
        dataReadSize += 4;

        // Each pair is 8 bytes, so 3 entries add 4 + 24 = 28 bytes to the parent's count; a count
        // of zero or less reads nothing more.
        for (int i=0; i<mNumberOfEntries; i++) {

            int sampleCount = readInt(in);
            dataReadSize += 4;

            int sampleDuration = readInt(in);
            dataReadSize += 4;

            // Each pair keeps the order in which its two values were read: count first, then
            // duration.
            mTimeToSamples.add(new TimeToSample(sampleCount, sampleDuration));
        }

        return dataReadSize;
    }

    public static class TimeToSample {
        /**
         * Both fields are final, so a pair cannot change after readData builds it.
         */
        public final int sampleCount;
        public final int sampleDuration;

        public TimeToSample(int sampleCount, int sampleDuration) {
            this.sampleCount = sampleCount;
            this.sampleDuration = sampleDuration;
        }

        @Override
        public String toString() {
            return "{"
                    + "sampleCount:" + sampleCount
                    + ", sampleDuration:" + sampleDuration
                    + "}";
        }
    }

}
