/*
 * Models one box of an ISO base media file as its total size, its four-character type and whether
 * its header carried a 64-bit size, and supplies the big-endian stream readers and writers that
 * subclasses use. The parser builds atoms from headers, then calls readData so a subclass can
 * consume its leading body fields and report how many bytes it took. Subclasses chain readData and
 * writeData through super first, so fields are read and written in one order, base class outward.
 * The base readData consumes nothing, so for a plain Atom the parser skips the whole body.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ISOBMFF の Atomクラス
 */
public class Atom {

    /**
     * Sixteen bytes is the 4-byte size, the 4-byte type and an 8-byte extended size; eight bytes
     * is size plus type alone. These are the only header lengths isValidHeaderLength accepts.
     */
    public static final int EXTENDED_HEADER_SIZE = 16;
    public static final int HEADER_SIZE = 8;

    /**
     * Each constant packs its four ASCII characters big-endian into one int, first character in
     * the top byte, so it compares directly with a type field decoded by int32FromBytes. For
     * example, "moov" becomes 0x6d6f6f76.
     */
    public static final int TYPE_ftyp = AtomUtil.fourCharCodeFromString("ftyp");
    public static final int TYPE_avc1 = AtomUtil.fourCharCodeFromString("avc1");
    public static final int TYPE_avc3 = AtomUtil.fourCharCodeFromString("avc3");
    public static final int TYPE_hvc1 = AtomUtil.fourCharCodeFromString("hvc1");
    public static final int TYPE_hev1 = AtomUtil.fourCharCodeFromString("hev1");
    public static final int TYPE_s263 = AtomUtil.fourCharCodeFromString("s263");
    public static final int TYPE_d263 = AtomUtil.fourCharCodeFromString("d263");
    public static final int TYPE_mdat = AtomUtil.fourCharCodeFromString("mdat");
    public static final int TYPE_mp4a = AtomUtil.fourCharCodeFromString("mp4a");
    public static final int TYPE_wave = AtomUtil.fourCharCodeFromString("wave");
    public static final int TYPE_lpcm = AtomUtil.fourCharCodeFromString("lpcm");
    public static final int TYPE_sowt = AtomUtil.fourCharCodeFromString("sowt");
    public static final int TYPE_ac_3 = AtomUtil.fourCharCodeFromString("ac-3");
    public static final int TYPE_dac3 = AtomUtil.fourCharCodeFromString("dac3");
    public static final int TYPE_ec_3 = AtomUtil.fourCharCodeFromString("ec-3");
    public static final int TYPE_dec3 = AtomUtil.fourCharCodeFromString("dec3");
    public static final int TYPE_dtsc = AtomUtil.fourCharCodeFromString("dtsc");
    public static final int TYPE_dtsh = AtomUtil.fourCharCodeFromString("dtsh");
    public static final int TYPE_dtsl = AtomUtil.fourCharCodeFromString("dtsl");
    public static final int TYPE_dtse = AtomUtil.fourCharCodeFromString("dtse");
    public static final int TYPE_ddts = AtomUtil.fourCharCodeFromString("ddts");
    public static final int TYPE_tfdt = AtomUtil.fourCharCodeFromString("tfdt");
    public static final int TYPE_tfhd = AtomUtil.fourCharCodeFromString("tfhd");
    public static final int TYPE_trex = AtomUtil.fourCharCodeFromString("trex");
    public static final int TYPE_trun = AtomUtil.fourCharCodeFromString("trun");
    public static final int TYPE_sidx = AtomUtil.fourCharCodeFromString("sidx");
    public static final int TYPE_moov = AtomUtil.fourCharCodeFromString("moov");
    public static final int TYPE_mvhd = AtomUtil.fourCharCodeFromString("mvhd");
    public static final int TYPE_trak = AtomUtil.fourCharCodeFromString("trak");
    public static final int TYPE_mdia = AtomUtil.fourCharCodeFromString("mdia");
    public static final int TYPE_minf = AtomUtil.fourCharCodeFromString("minf");
    public static final int TYPE_stbl = AtomUtil.fourCharCodeFromString("stbl");
    public static final int TYPE_avcC = AtomUtil.fourCharCodeFromString("avcC");
    public static final int TYPE_hvcC = AtomUtil.fourCharCodeFromString("hvcC");
    public static final int TYPE_esds = AtomUtil.fourCharCodeFromString("esds");
    public static final int TYPE_moof = AtomUtil.fourCharCodeFromString("moof");
    public static final int TYPE_traf = AtomUtil.fourCharCodeFromString("traf");
    public static final int TYPE_mvex = AtomUtil.fourCharCodeFromString("mvex");
    public static final int TYPE_tkhd = AtomUtil.fourCharCodeFromString("tkhd");
    public static final int TYPE_edts = AtomUtil.fourCharCodeFromString("edts");
    public static final int TYPE_elst = AtomUtil.fourCharCodeFromString("elst");
    public static final int TYPE_mdhd = AtomUtil.fourCharCodeFromString("mdhd");
    public static final int TYPE_hdlr = AtomUtil.fourCharCodeFromString("hdlr");
    public static final int TYPE_stsd = AtomUtil.fourCharCodeFromString("stsd");
    public static final int TYPE_pssh = AtomUtil.fourCharCodeFromString("pssh");
    public static final int TYPE_sinf = AtomUtil.fourCharCodeFromString("sinf");
    public static final int TYPE_schm = AtomUtil.fourCharCodeFromString("schm");
    public static final int TYPE_schi = AtomUtil.fourCharCodeFromString("schi");
    public static final int TYPE_tenc = AtomUtil.fourCharCodeFromString("tenc");
    public static final int TYPE_encv = AtomUtil.fourCharCodeFromString("encv");
    public static final int TYPE_enca = AtomUtil.fourCharCodeFromString("enca");
    public static final int TYPE_frma = AtomUtil.fourCharCodeFromString("frma");
    public static final int TYPE_saiz = AtomUtil.fourCharCodeFromString("saiz");
    public static final int TYPE_saio = AtomUtil.fourCharCodeFromString("saio");
    public static final int TYPE_uuid = AtomUtil.fourCharCodeFromString("uuid");
    public static final int TYPE_senc = AtomUtil.fourCharCodeFromString("senc");
    public static final int TYPE_pasp = AtomUtil.fourCharCodeFromString("pasp");
    public static final int TYPE_TTML = AtomUtil.fourCharCodeFromString("TTML");
    public static final int TYPE_vmhd = AtomUtil.fourCharCodeFromString("vmhd");
    public static final int TYPE_mp4v = AtomUtil.fourCharCodeFromString("mp4v");
    public static final int TYPE_stts = AtomUtil.fourCharCodeFromString("stts");
    public static final int TYPE_stss = AtomUtil.fourCharCodeFromString("stss");
    public static final int TYPE_ctts = AtomUtil.fourCharCodeFromString("ctts");
    public static final int TYPE_stsc = AtomUtil.fourCharCodeFromString("stsc");
    public static final int TYPE_stsz = AtomUtil.fourCharCodeFromString("stsz");
    public static final int TYPE_stco = AtomUtil.fourCharCodeFromString("stco");
    public static final int TYPE_co64 = AtomUtil.fourCharCodeFromString("co64");
    public static final int TYPE_tx3g = AtomUtil.fourCharCodeFromString("tx3g");
    public static final int TYPE_wvtt = AtomUtil.fourCharCodeFromString("wvtt");
    public static final int TYPE_stpp = AtomUtil.fourCharCodeFromString("stpp");
    public static final int TYPE_samr = AtomUtil.fourCharCodeFromString("samr");
    public static final int TYPE_sawb = AtomUtil.fourCharCodeFromString("sawb");
    public static final int TYPE_udta = AtomUtil.fourCharCodeFromString("udta");
    public static final int TYPE_meta = AtomUtil.fourCharCodeFromString("meta");
    public static final int TYPE_ilst = AtomUtil.fourCharCodeFromString("ilst");
    public static final int TYPE_mean = AtomUtil.fourCharCodeFromString("mean");
    public static final int TYPE_name = AtomUtil.fourCharCodeFromString("name");
    public static final int TYPE_data = AtomUtil.fourCharCodeFromString("data");
    public static final int TYPE_smhd = AtomUtil.fourCharCodeFromString("smhd");
    public static final int TYPE_QVMI = AtomUtil.fourCharCodeFromString("QVMI");
    /**
     * AtomParser gives this type to the synthetic root container that spans the whole file.
     */
    public static final int TYPE_DASHES = AtomUtil.fourCharCodeFromString("----");

    /**
     * Length of the whole box including its header, already taken from the 64-bit field when the
     * header was extended.
     */
    public final long mSize;
    public final int mType;
    /**
     * True when the header was the 16-byte form with the 64-bit size.
     */
    public final boolean mHasExtendedSize;

    public Atom(long size, int type, boolean hasExtendedSize) {
        mSize = size;
        mType = type;
        mHasExtendedSize = hasExtendedSize;
    }

    public long getSize() {
        return mSize;
    }

    public int getType() {
        return mType;
    }

    public boolean hasExtendedSize() {
        return mHasExtendedSize;
    }

    public boolean isEqualToType(int type) {
        return (getType() == type);
    }

    @Override
    public String toString() {
        // Produces text such as 'moov' (1024), or 'mdat' (5000000016+) where the plus marks an
        // extended header.
        return "'" + AtomUtil.stringFromFourCharCode(mType) + "' (" + mSize + (mHasExtendedSize ? "+)" : ")");
    }

    /**
     * Writes the compact 8-byte header; the size goes out as a 32-bit unsigned value, so only its
     * low 32 bits are kept and it must fit in that range.
     */
    public static void writeSizeAndType(OutputStream outputStream, long size, int type) throws IOException {
        writeUInt(outputStream, size);
        writeInt(outputStream, type);
    }

    /**
     * Throws when fewer than 8 bytes remain in the stream; the 8 bytes are read big-endian.
     */
    public static long readInt64(InputStream inputStream) throws IOException {
        int bytesToRead = 8;
        byte[] buf = new byte[bytesToRead];
        int bytesRead = readFully(inputStream, buf);
        if (bytesRead < bytesToRead) {
            throw new IOException(String.format("Fail readInt64() actural read %dbyte.", bytesRead));
        }
        return AtomUtil.int64FromBytes(buf);
    }

    /**
     * Writes all eight bytes big-endian, most significant first.
     */
    public static void writeInt64(OutputStream outputStream, long data) throws IOException {
        outputStream.write(AtomUtil.bytesFromInt64(data));
    }

    /**
     * Reinterprets the signed 32-bit value as unsigned by adding 2^32 when negative, giving a
     * result from 0 to 4294967295; for example, bytes FF FF FF FF read as -1 and become
     * 4294967295.
     */
    public static long readUInt(InputStream inputStream) throws IOException {
        long data = readInt(inputStream);
        if (data < 0L) {
            data += 0x100000000L;
        }
        return data;
    }

    /**
     * Writes the low 32 bits of the long big-endian, which is how unsigned fields read by readUInt
     * go back out.
     */
    public static void writeUInt(OutputStream outputStream, long data) throws IOException {
        outputStream.write(AtomUtil.bytesFromUInt32(data));
    }

    /**
     * Throws when fewer than 4 bytes remain; otherwise decodes them big-endian as a signed int.
     */
    public static int readInt(InputStream inputStream) throws IOException {
        int bytesToRead = 4;
        byte[] buf = new byte[bytesToRead];
        int bytesRead = readFully(inputStream, buf);
        if (bytesRead < bytesToRead) {
            throw new IOException(String.format("Fail readInt() actural read %dbyte.", bytesRead));
        }
        return AtomUtil.int32FromBytes(buf);
    }

    /**
     * Loops because a single InputStream.read may return fewer bytes than asked. It stops early
     * only at end of stream (-1) and returns the count gathered so far, which the callers compare
     * with the length they needed.
     */
    private static int readFully(InputStream inputStream, byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            int n = inputStream.read(buf, total, buf.length - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }

    public static void writeInt(OutputStream outputStream, int data) throws IOException {
        outputStream.write(AtomUtil.bytesFromInt32(data));
    }

    /**
     * Throws on fewer than 3 bytes; the result is 0 to 16777215 with no sign extension, because
     * int24FromBytes masks every byte.
     */
    public static int readInt24(InputStream inputStream) throws IOException {
        int bytesToRead = 3;
        byte[] buf = new byte[bytesToRead];
        int bytesRead = readFully(inputStream, buf);
        if (bytesRead < bytesToRead) {
            throw new IOException(String.format("Fail readInt24() actural read %dbyte.", bytesRead));
        }
        return AtomUtil.int24FromBytes(buf);
    }

    public static void writeInt24(OutputStream outputStream, int data) throws IOException {
        outputStream.write(AtomUtil.bytesFromInt24(data));
    }

    /**
     * Throws on fewer than 2 bytes; the result is signed, so 0xFFFF reads as -1.
     */
    public static short readShort(InputStream inputStream) throws IOException {
        int bytesToRead = 2;
        byte[] buf = new byte[bytesToRead];
        int bytesRead = readFully(inputStream, buf);
        if (bytesRead < bytesToRead) {
            throw new IOException(String.format("Fail readShort() actural read %dbyte.", bytesRead));
        }
        return AtomUtil.int16FromBytes(buf);
    }

    public static void writeShort(OutputStream outputStream, short data) throws IOException {
        outputStream.write(AtomUtil.bytesFromInt16(data));
    }

    /**
     * Uses a single read(); the cast keeps the low 8 bits of its 0 to 255 result, so 0xFF comes
     * back as -1.
     */
    public static byte readByte(InputStream inputStream) throws IOException {
        return (byte) inputStream.read();
    }

    public static void writeByte(OutputStream outputStream, byte data) throws IOException {
        outputStream.write(data);
    }

    /**
     * AtomParser passes the byte count that AtomMold.read consumed; any count other than 8 or 16
     * means the header was cut short.
     */
    public static boolean isValidHeaderLength(int headerLength) {
        return ((headerLength == HEADER_SIZE) || (headerLength == EXTENDED_HEADER_SIZE));
    }

    /**
     * The parser recurses into children only when this returns true; otherwise it calls readData
     * and skips the rest of the body.
     */
    public boolean isContainer() {
        return false;
    }

    /**
     * Contract for subclasses: consume fields from the start of the body and return exactly how
     * many bytes were read. The parser subtracts that from the body length to skip to the next
     * header. The base consumes nothing and returns 0.
     */
    public int readData(InputStream inputStream) throws IOException {
        return 0;
    }

    /**
     * Writes no body bytes here; overrides call super first and then write their fields in the
     * same order that readData reads them.
     */
    public void writeData(OutputStream outputStream) throws IOException {
    }

    /**
     * Factory that AtomMold registers: getType names the four-character code it handles and create
     * builds the matching atom. AtomMold throws AssertionError if the created atom reports a
     * different type.
     */
    public interface CreateInstance {
        Atom create(long size, int type, boolean hasExtendedSize);
        int getType();
    }

}
