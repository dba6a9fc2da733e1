/*
 * Keeps this atom's whole body as an opaque byte array. readData reads the header through the
 * parent, then reads exactly as many bytes as the declared size leaves. writeData writes the
 * header and those bytes back unchanged. Nothing inside the payload is interpreted.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exilim private atom class
 */
public class QVMIAtom extends Atom {

    //=== private members =====================================================

    private static final String TAG = MdhdAtom.class.getSimpleName();

    /**
     * Null until readData runs; toString handles that case separately.
     */
    private byte mData[];

    //=== statics =============================================================

    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_QVMI;
        }

        @Override
        public Atom create(long offset, int size, boolean extended) {
            return new QVMIAtom(offset, size, extended);
        }

    };

    //=== constructor =========================================================

    public QVMIAtom(long offset, int size, boolean extended) {
        super(offset, size, extended);
    }

    //=== overrides ===========================================================

    @Override
    public String toString() {
        if (mData != null) {
            return super.toString() + ", data_length=" + mData.length;
        }
        else {
            return super.toString() + ", data=null";
        }
    }

    @Override
    public int readData(InputStream in) throws IOException {

        // read header
        int dataReadSize = super.readData(in);

        // read data
        final int SIZE = 8;
        // The body length assumes an 8-byte header, so a size of 108 leaves 100 payload bytes. The
        // size is cast to int before the subtraction.
        int dataSize = (int)getSize() - SIZE;
        // A size under 8 cannot cover the header, so it is rejected before anything is allocated
        // or read.
        if (dataSize < 0) {
            throw new IOException("invalid atom size: " + getSize());
        }
        mData = readBytes(in, dataSize);
        dataReadSize += mData.length;

        return dataReadSize;
    }

    /**
     * Reads exactly length bytes in pieces of at most 8192, looping because read may return fewer
     * bytes than asked. For example, 20000 bytes take at least three reads (8192, 8192, 3616). An
     * early end of stream throws EOFException rather than returning a short array. The buffer
     * starts at no more than 8192 bytes, so a large declared length is not allocated up front. A
     * length of zero yields an empty array.
     */
    private static byte[] readBytes(InputStream in, int length) throws IOException {
        final int CHUNK_SIZE = 8192;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, CHUNK_SIZE));
        byte[] chunk = new byte[CHUNK_SIZE];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException("unexpected end of atom data");
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    @Override
    public void writeData(OutputStream out) throws IOException {

        super.writeData(out);     // header

        // Writes the payload captured by readData, so readData must have run first.
        out.write(mData);
    }

    public byte[] getData() {
        return mData;
    }
}
