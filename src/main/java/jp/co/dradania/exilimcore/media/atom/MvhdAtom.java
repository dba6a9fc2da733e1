/*
 * Parses and rewrites the movie header body that follows the parent's time fields. This covers the
 * time scale, duration, preferred rate and volume, a nine-value matrix, preview, poster, selection
 * and current times, and the next track ID. readData and writeData walk the fields in the same
 * order. Ten reserved bytes between volume and matrix are read and dropped, then written back as
 * zeros. Values are stored raw; toString only formats rate and volume as hex through AtomUtil.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Formatter;

/**
 * Movie header atom class
 */
public class MvhdAtom extends AtomWithCreationAndModificationTime {

    //=== private members =====================================================

    private static final String TAG = MvhdAtom.class.getSimpleName();

    private int mTimeScale;
    /**
     * A long so that the unsigned 4-byte value from readUInt stays non-negative.
     */
    private long mDuration;
    private int mPreferredRate;
    private short mPreferredVolume;
    /**
     * The array length drives how many matrix values readData and writeData process, so it must
     * stay 9 to keep the byte layout.
     */
    private int[] mMatrixStructure;

    private int mPreviewTime;
    private int mPreviewDuration;
    private int mPosterTime;
    private int mSelectionTime;
    private int mSelectionDuration;
    private int mCurrentTime;
    private int mNextTrackID;

    //=== statics =============================================================

    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_mvhd;
        }

        @Override
        public Atom create(long offset, int size, boolean extended) {
            return new MvhdAtom(offset, size, extended);
        }

    };

    //=== constructor =========================================================

    public MvhdAtom(long offset, int size, boolean extended) {
        super(offset, size, extended);

        mMatrixStructure = new int[9];
    }

    //=== overrides ===========================================================

    @Override
    public String toString() {

        Formatter f = new Formatter();

        return super.toString()
                + ", timeScale:" + mTimeScale
                + ", duration:" + mDuration
                + ", preferredRate:" + AtomUtil.hexStringFromInt32(mPreferredRate)
                + ", preferredVolume:" + AtomUtil.hexStringFromInt16(mPreferredVolume)
                + ", matrixStructure:" + Arrays.toString(mMatrixStructure)
                + ", previewTime:" + mPreviewTime
                + ", previewDuration:" + mPreviewDuration
                + ", posterTime:" + mPosterTime
                + ", selectionTime:" + mSelectionTime
                + ", selectionDuration:" + mSelectionDuration
                + ", currentTime:" + mCurrentTime
                + ", nextTrackID:" + mNextTrackID;
    }

    @Override
    public int readData(InputStream in) throws IOException {

        // Adds 88 bytes to the parent's count: 4 + 4 + 4 + 2 for the leading fields, 10 reserved,
        // 36 for the matrix and 7 × 4 for the trailing ints.
        int dataReadSize = super.readData(in);

        mTimeScale = readInt(in);
        dataReadSize += 4;

        mDuration = readUInt(in);
        dataReadSize += 4;

        mPreferredRate = readInt(in);
        dataReadSize += 4;

        mPreferredVolume = readShort(in);
        dataReadSize += 2;

        // Consumed only to keep the stream in step with the following fields; their values are not
        // kept, so a rewrite replaces them with zeros.
        readInt(in); readInt(in); readShort(in);    // reserved
        dataReadSize += 10;

        // Fills the matrix in the order the values appear in the stream; writeData emits them in
        // the same index order.
        for (int i=0; i<mMatrixStructure.length; i++) {
            mMatrixStructure[i] = readInt(in);
            dataReadSize += 4;
        }

        mPreviewTime = readInt(in);
        dataReadSize += 4;

        mPreviewDuration = readInt(in);
        dataReadSize += 4;

        mPosterTime = readInt(in);
        dataReadSize += 4;

        mSelectionTime = readInt(in);
        dataReadSize += 4;

        mSelectionDuration = readInt(in);
        dataReadSize += 4;

        mCurrentTime = readInt(in);
        dataReadSize += 4;

        mNextTrackID = readInt(in);
        dataReadSize += 4;

        return dataReadSize;
    }

    @Override
    public void writeData(OutputStream out) throws IOException {

        super.writeData(out);

        writeInt(out, mTimeScale);
        writeUInt(out, mDuration);
        writeInt(out, mPreferredRate);
        writeShort(out, mPreferredVolume);

        // reserved
        writeInt(out, 0);
        writeInt(out, 0);
        writeShort(out, (short)0);

        for (int i : mMatrixStructure) {
            writeInt(out, i);
        }

        // The seven trailing ints go out in the order readData read them, closing the 88-byte
        // body.
        writeInt(out, mPreviewTime);
        writeInt(out, mPreviewDuration);
        writeInt(out, mPosterTime);
        writeInt(out, mSelectionTime);
        writeInt(out, mSelectionDuration);
        writeInt(out, mCurrentTime);
        writeInt(out, mNextTrackID);
    }
}
