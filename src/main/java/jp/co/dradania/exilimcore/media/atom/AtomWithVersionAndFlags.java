/*
 * Reads and writes the one-byte version and 24-bit flags that lead the body of a full box, after
 * any base fields.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AtomWithVersionAndFlags extends Atom {

    private byte mVersion;
    private int mFlags;

    public AtomWithVersionAndFlags(long size, int type, boolean hasExtendedSize) {
        super(size, type, hasExtendedSize);
    }

    @Override
    public String toString() {
        return super.toString()
            + " ver:" + mVersion
            + ", flags:" + mFlags;
    }

    /**
     * Returns 4 when the base consumes nothing: 1 version byte plus 3 flag bytes.
     */
    @Override
    public int readData(InputStream inputStream) throws IOException {
        int read = 0;
        int offset = super.readData(inputStream);
        read += offset;

        this.mVersion = readByte(inputStream);
        read += 1;
        this.mFlags = readInt24(inputStream);
        read += 3;

        return read;
    }

    @Override
    public void writeData(OutputStream outputStream) throws IOException {
        super.writeData(outputStream);

        this.writeByte(outputStream, mVersion);
        this.writeInt24(outputStream, mFlags);

    }
}
