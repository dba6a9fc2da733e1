/*
 * Converts between byte arrays and big-endian integers of 16, 24, 32 and 64 bits, converts between
 * four-character codes and strings, formats hex, and logs atom trees. Readers expect arrays at
 * least as long as their width. printAtom walks containers depth first and logs each atom with
 * android.util.Log at verbose level, one tab of indent per nesting level.
 */
package jp.co.dradania.exilimcore.media.atom;

import android.util.Log;

public class AtomUtil {

    /**
     * The top level is 1, which logs without indent.
     */
    public static void printAtom(String tag, Atom atom) {
        printAtom(tag, atom, 1);
    }

    public static void printAtom(String tag, Atom atom, int level) {

        logAtom(tag, atom, level);

        if (atom.isContainer()) {
            ContainerAtom container = (ContainerAtom)atom;
            for (Atom child : container.getChildren()) {
                printAtom(tag, child, level +1);
            }
        }
    }

    public static void logAtom(String tag, Atom atom, int level) {

        String prefix = "";

        int l = level;
        // Adds level minus one tabs: level 1 gives none and level 3 gives two.
        while (l-- > 1) {
            prefix += "\t";
        }
        Log.v(tag, prefix + atom);
    }

    /**
     * Gives a 0x prefix plus eight zero-padded hex digits; for example, 255 becomes 0x000000ff.
     */
    public static String hexStringFromInt32(int value) {
        return String.format("%#010x", value);
    }

    public static String hexStringFromInt16(short value) {
        return String.format("%#06x", value);
    }

    public static long int64FromBytes(byte bytes[]) {
        long value = 0;

        value = (long) (bytes[0] & 0xFF) << 56
            | (long) (bytes[1] & 0xFF) << 48
            | (long) (bytes[2] & 0xFF) << 40
            | (long) (bytes[3] & 0xFF) << 32
            | (long) (bytes[4] & 0xFF) << 24
            | (long) (bytes[5] & 0xFF) << 16
            | (long) (bytes[6] & 0xFF) << 8
            | (long) (bytes[7] & 0xFF);

        return value;
    }

    /**
     * The shifts run in int arithmetic, so a top bit of 1 gives a negative value; adding 2^32
     * restores the unsigned value, so FF FF FF FF becomes 4294967295.
     */
    public static long uint32FromBytes(byte bytes[]) {
        long value = 0x00000000L;

        value = (bytes[0] & 0xFF) << 24
            | (bytes[1] & 0xFF) << 16
            | (bytes[2] & 0xFF) << 8
            | (bytes[3] & 0xFF);
        if (value < 0L) {
            value += 0x100000000L;
        }

        return value;
    }

    public static int int32FromBytes(byte bytes[]) {
        int value = 0;

        value = (bytes[0] & 0xFF) << 24
            | (bytes[1] & 0xFF) << 16
            | (bytes[2] & 0xFF) << 8
            | (bytes[3] & 0xFF);

        return value;
    }

    /**
     * Masking each byte keeps the result from 0 to 16777215; the top byte is never sign-extended.
     */
    public static int int24FromBytes(byte bytes[]) {
        int value = 0;

        value = (bytes[0] & 0xFF) << 16
            | (bytes[1] & 0xFF) << 8
            | (bytes[2] & 0xFF);

        return value;
    }

    public static short int16FromBytes(byte bytes[]) {
        short value = 0;

        value = (short)((bytes[0] & 0xFF) << 8
            | (bytes[1] & 0xFF));

        return value;
    }

    /**
     * Turns each byte into one char, top byte first, as the reverse of fourCharCodeFromString.
     */
    public static String stringFromFourCharCode(int fourCharCode) {
        String result = "";

        result += (char) (fourCharCode >> 24 & 0xFF);
        result += (char) (fourCharCode >> 16 & 0xFF);
        result += (char) (fourCharCode >>  8 & 0xFF);
        result += (char) (fourCharCode & 0xFF);

        return result;
    }

    /**
     * Shifts the code left 8 bits per character, so a four-character ASCII string packs
     * big-endian. A shorter string ends up right-aligned, as "ab" gives 0x00006162, and a longer
     * one keeps only its last four characters.
     */
    public static int fourCharCodeFromString(String str) {
        int fourCharCode = 0;
        int len = str.length();

        for (int i = 0; i < len; i++) {
            fourCharCode <<= 8;
            fourCharCode |= str.charAt(i);
        }

        return fourCharCode;
    }

    public static byte[] bytesFromInt16(short data) {

        byte[] buf = new byte[2];

        buf[0] = (byte) (data >> 8 & 0xFF);
        buf[1] = (byte) (data & 0xFF);

        return buf;
    }

    public static byte[] bytesFromInt24(int data) {

        byte[] buf = new byte[3];

        buf[0] = (byte) (data >> 16 & 0xFF);
        buf[1] = (byte) (data >>  8 & 0xFF);
        buf[2] = (byte) (data       & 0xFF);

        return buf;
    }

    /**
     * The first byte needs no mask, because the (byte) cast already keeps only the low 8 bits.
     */
    public static byte[] bytesFromInt32(int data) {

        byte[] buf = new byte[4];

        buf[0] = (byte) (data >> 24);
        buf[1] = (byte) (data >> 16 & 0xFF);
        buf[2] = (byte) (data >>  8 & 0xFF);
        buf[3] = (byte) (data       & 0xFF);

        return buf;
    }

    public static byte[] bytesFromInt64(long data) {

        byte[] buf = new byte[8];

        buf[0] = (byte) (data >> 56);
        buf[1] = (byte) (data >> 48 & 0xFF);
        buf[2] = (byte) (data >> 40 & 0xFF);
        buf[3] = (byte) (data >> 32 & 0xFF);
        buf[4] = (byte) (data >> 24 & 0xFF);
        buf[5] = (byte) (data >> 16 & 0xFF);
        buf[6] = (byte) (data >>  8 & 0xFF);
        buf[7] = (byte) (data & 0xFF);

        return buf;
    }

    /**
     * Writes only the low 32 bits of the long, so values up to 4294967295 round-trip through
     * uint32FromBytes.
     */
    public static byte[] bytesFromUInt32(long data) {

        byte[] buf = new byte[4];

        buf[0] = (byte) (data >> 24);
        buf[1] = (byte) (data >> 16 & 0xFF);
        buf[2] = (byte) (data >> 8 & 0xFF);
        buf[3] = (byte) (data & 0xFF);

        return buf;
    }

}
