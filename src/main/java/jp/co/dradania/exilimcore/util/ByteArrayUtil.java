package jp.co.dradania.exilimcore.util;

public class ByteArrayUtil {

    /** Hex dump of the bytes, two digits each, e.g. {0x01, 0xAB} gives "01AB". */
    public static String getHexStringFromBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
