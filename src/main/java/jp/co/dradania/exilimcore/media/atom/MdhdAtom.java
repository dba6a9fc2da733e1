/*
 * Reads and writes the media header fields (time scale, duration, language and quality) that
 * follow the time fields handled by the parent class. readData and writeData take these fields in
 * the same order, so the write mirrors the read for each of them. The Creator lets a type-keyed
 * factory construct this atom.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media header atom class
 */
public class MdhdAtom extends AtomWithCreationAndModificationTime {

    //=== private members =====================================================

    private static final String TAG = MdhdAtom.class.getSimpleName();

    private int mTimeScale;
    /**
     * Kept as a long because it holds the result of readUInt for a 4-byte field, which an int
     * could not carry without sign change.
     */
    private long mDuration;
    private short mLanguage;
    private short mQuality;

    //=== statics =============================================================

    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_mdhd;
        }

        @Override
        public Atom create(long offset, int size, boolean extended) {
            return new MdhdAtom(offset, size, extended);
        }

    };

    //=== constructor =========================================================

    public MdhdAtom(long offset, int size, boolean extended) {
        super(offset, size, extended);
    }

    //=== exposed methods =====================================================

    /**
     * Time scale.
     * @return - time scale value
     */
    public int getTimeScale() {
        return mTimeScale;
    }

    /**
     * Duration.
     * @return - duration
     */
    public long getDuration() { return mDuration; }

    //=== overrides ===========================================================

    @Override
    public String toString() {
        return super.toString()
                + ", timeScale:" + mTimeScale
                + ", duration:" + mDuration
                + ", language:" + mLanguage
                + ", quality:" + mQuality;
    }

    @Override
    public int readData(InputStream in) throws IOException {

        // The count starts with what the parent consumed, then adds the 12 bytes read here: 4 + 4
        // + 2 + 2.
        int dataReadSize = super.readData(in);

        mTimeScale = readInt(in);
        dataReadSize += 4;

        mDuration = readUInt(in);
        dataReadSize += 4;

        mLanguage = readShort(in);
        dataReadSize += 2;

        mQuality = readShort(in);
        dataReadSize += 2;

        return dataReadSize;
    }

    @Override
    public void writeData(OutputStream out) throws IOException {

        // The parent's part goes out first, so the byte order matches readData.
        super.writeData(out);

        writeInt(out, mTimeScale);
        writeUInt(out, mDuration);
        writeShort(out, mLanguage);
        writeShort(out, mQuality);
    }
}
