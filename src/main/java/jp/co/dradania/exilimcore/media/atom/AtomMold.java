/*
 * Holds one raw box header and turns it into an Atom. read fills the 32-bit size and the type, and
 * when that size is 1 it also reads the 64-bit size that follows. newInstance then returns a
 * ContainerAtom for a fixed set of grouping types, an atom from a registered factory when the type
 * is in the static creator table, or a plain Atom. The table is shared by all molds and must be
 * filled by initializeCreatorTable before newInstance meets a non-container type (AtomParser's
 * constructor does this).
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AtomMold {

    /**
     * The 32-bit size field read as unsigned; the value 1 means the real size is in mExtendedSize.
     */
    public long mSize;
    public int mType;
    /**
     * Stays 0 unless the size field was 1.
     */
    public long mExtendedSize;

    /**
     * Null until initializeCreatorTable runs; searched in registration order, and the first
     * matching type wins.
     */
    private static ArrayList<Atom.CreateInstance> sCreateInstanceList;

    /**
     * Repeated calls do nothing, because the list is built only while it is still null.
     */
    public static void initializeCreatorTable() {
        if (sCreateInstanceList == null) {
            sCreateInstanceList = new ArrayList<>();
            configureCreatorTable();
        }
    }

    private static void configureCreatorTable() {
        registerCreator(Co64Atom.Creator);
        registerCreator(MdhdAtom.Creator);
        registerCreator(StcoAtom.Creator);
        registerCreator(StscAtom.Creator);
        registerCreator(StsdAtom.Creator);
        registerCreator(StszAtom.Creator);
        registerCreator(SttsAtom.Creator);
        registerCreator(QVMIAtom.Creator);
        registerCreator(TkhdAtom.Creator);
        registerCreator(MvhdAtom.Creator);
    }

    private static void registerCreator(Atom.CreateInstance createInstance) {
        sCreateInstanceList.add(createInstance);
    }

    /**
     * Does a linear search for a creator with the same type code. It returns null when none is
     * registered, which newInstance turns into a plain Atom.
     */
    private static Atom createInstanceWithType(long size, int type, boolean extendedHeader) throws AssertionError {
        Atom atom = null;
        for (Atom.CreateInstance createInstance : sCreateInstanceList) {
            if (type == createInstance.getType()) {
                atom = createInstance.create(size, type, extendedHeader);

                if (!atom.isEqualToType(type)) {
                    throw new AssertionError(
                            String.format("Will create '%s', but created %s"
                            , AtomUtil.stringFromFourCharCode(type)
                            , atom.toString())
                    );
                }
                break;
            }
        }
        return atom;
    }

    @Override
    public String toString() {
        return "'" + AtomUtil.stringFromFourCharCode(mType) + "' (" + mSize + ")";
    }

    private long getSize() {
        return mSize;
    }

    private int getType() {
        return mType;
    }

    private long getExtendedSize() {
        return mExtendedSize;
    }

    /**
     * An extended size is treated as present whenever it is positive; 0 means no 64-bit field was
     * read.
     */
    private boolean hasExtendedSize() {
        return (getExtendedSize() > 0L);
    }

    /**
     * Subtracts the header length from the total size: for example, size 24 with an 8-byte header
     * gives 16 body bytes, and extended size 5000000016 with a 16-byte header gives 5000000000.
     */
    public long getBodyLength(int headerLength) {
        long result;
        long remain;
        if (hasExtendedSize()) {
            remain = getExtendedSize();
        } else {
            remain = getSize();
        }
        result = remain - headerLength;
        return result;
    }

    /**
     * Returns the header bytes consumed: 8 for a compact header, 16 for an extended one, and 0 at
     * end of stream. A short read yields some other count, which the parser rejects through
     * Atom.isValidHeaderLength.
     */
    public int read(InputStream inputStream) throws IOException {

        int bytesRead = 0;
        int actualRead;
        byte[] buffer = new byte[4];

        actualRead = inputStream.read(buffer);
        if (actualRead == -1) {
            return bytesRead;
        }
        bytesRead += actualRead;
        mSize = AtomUtil.uint32FromBytes(buffer);

        actualRead = inputStream.read(buffer);
        if (actualRead == -1) {
            return bytesRead;
        }
        bytesRead += actualRead;
        mType = AtomUtil.int32FromBytes(buffer);

        if (mSize == 1L) {
            // `mSize` is miss value, `mExtendedSize` is correct value
            buffer = new byte[8];
            actualRead = inputStream.read(buffer);
            if (actualRead == -1) {
                return bytesRead;
            }
            bytesRead += actualRead;
            mExtendedSize = AtomUtil.int64FromBytes(buffer);
        }

        return bytesRead;
    }

    /**
     * Passes the extended size when present. The container check runs before the factory lookup,
     * so the container types never reach the creator table.
     */
    public Atom newInstance() {

        long size;
        if (hasExtendedSize()) {
            size = getExtendedSize();
        } else {
            size = getSize();
        }

        if (isContainer()) {
            return new ContainerAtom(size, getType(), hasExtendedSize());
        }

        Atom atom;
        atom =  createInstanceWithType(size, getType(), hasExtendedSize());
        if (atom != null) {
            return atom;
        } else {
            return new Atom(size, getType(), hasExtendedSize());
        }

    }

    private boolean isContainer() {
        return (   getType() == Atom.TYPE_moov
                || getType() == Atom.TYPE_trak
                || getType() == Atom.TYPE_mdia
                || getType() == Atom.TYPE_minf
                || getType() == Atom.TYPE_stbl
                || getType() == Atom.TYPE_moof
                || getType() == Atom.TYPE_traf
                || getType() == Atom.TYPE_mvex
                || getType() == Atom.TYPE_udta
                || getType() == Atom.TYPE_edts
        );
    }

}
