/*
 * Stand-in for the camera, written from the app's code (test class path only): the bytes the
 * stand-in camera serves. Plain placeholder JPEGs made at run time (stills with the EXIF
 * DateTimeOriginal the app geo-tags by), and a minimal QuickTime movie
 * with the atoms the app's parser reads (exilimcore/media/atom/AtomParser, MovTranscodeService:
 * ftyp, moov/mvhd, trak/tkhd, mdia/mdhd, minf/vmhd, stbl/stts/stco) plus mdat, and a sound track
 * in IMA ADPCM as the camera records it (ADPCMExtractor: minf/smhd, stbl/stsd/stsc/stco).
 */
package jp.co.dradania.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

final class StandInMedia {

    /** Seconds from 1904-01-01 (QuickTime epoch) to 1970-01-01. */
    private static final long QT_EPOCH_OFFSET = 2082844800L;

    private StandInMedia() {
    }

    /** A solid JPEG of one colour (from inSeed) with a lighter band, so frames and files differ. */
    static byte[] jpeg(int inSeed, int inWidth, int inHeight) {
        BufferedImage image = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((inSeed * 0.13f) % 1f, 0.6f, 0.8f)));
        g.fillRect(0, 0, inWidth, inHeight);
        g.setColor(Color.WHITE);
        g.fillRect(0, inHeight / 3, inWidth * ((inSeed % 4) + 1) / 4, inHeight / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The still with the EXIF DateTimeOriginal a camera writes (inTime "yyyy/MM/dd HH:mm:ss"). */
    static byte[] dated(byte[] inJpeg, String inTime) {
        try {
            TiffOutputSet exif = new TiffOutputSet();
            byte[] time = ascii(inTime.replace('/', ':') + "\0");
            exif.getOrCreateExifDirectory().add(new TiffOutputField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
                    TiffFieldTypeConstants.FIELD_TYPE_ASCII, time.length, time));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ExifRewriter().updateExifMetadataLossless(inJpeg, out, exif);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A movie of inSeconds one-second JPEG samples (inWidth x inHeight), 600 ticks per second. */
    static byte[] mov(int inSeed, int inSeconds, int inWidth, int inHeight) {
        final int timeScale = 600;
        int frames = Math.max(1, inSeconds);
        int duration = frames * timeScale;
        long now = System.currentTimeMillis() / 1000L + QT_EPOCH_OFFSET;

        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            byte[] frame = jpeg(inSeed + i, inWidth, inHeight);
            samples.write(frame, 0, frame.length);
        }
        int videoBytes = samples.size();
        // sound: 8 kHz mono IMA ADPCM, 256-byte blocks of 505 samples, 4 blocks a chunk
        final int rate = 8000;
        final int blocksPerChunk = 4;
        int chunks = (rate * frames + 505 * blocksPerChunk - 1) / (505 * blocksPerChunk);
        for (int i = 0; i < chunks * blocksPerChunk * 256; i++) {
            // each block: predictor 0, step index 0, then codes 7 and 15 in turn (up and down)
            samples.write(i % 256 < 4 ? 0 : 0xF7);
        }
        byte[] ftyp = atom("ftyp", ascii("qt  "), ints(0x200), ascii("qt  "));
        byte[] mdat = atom("mdat", samples.toByteArray());
        int[] soundOffsets = new int[chunks + 2];
        soundOffsets[1] = chunks;
        for (int i = 0; i < chunks; i++) {
            soundOffsets[i + 2] = ftyp.length + 8 + videoBytes + i * blocksPerChunk * 256;
        }

        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] mvhd = atom("mvhd", ints(0, (int) now, (int) now, timeScale, duration, 0x10000),
                shorts(0x100), new byte[10], ints(matrix), ints(0, 0, 0, 0, 0, 0, 3));
        byte[] tkhd = atom("tkhd", ints(3, (int) now, (int) now, 1, 0, duration, 0, 0),
                shorts(0, 0, 0, 0), ints(matrix), ints(inWidth << 16, inHeight << 16));
        byte[] mdhd = atom("mdhd", ints(0, (int) now, (int) now, timeScale, duration), shorts(0, 0));
        byte[] vmhd = atom("vmhd", ints(1), shorts(0, 0, 0, 0));
        byte[] stts = atom("stts", ints(0, 1, frames, timeScale));
        // the one chunk starts right after the ftyp and mdat headers
        byte[] stco = atom("stco", ints(0, 1, ftyp.length + 8));
        byte[] stsd = atom("stsd", ints(0, 1, 52, 0x6D730011, 0), shorts(0, 1, 1, 0), ints(0),
                shorts(1, 16, -2, 0), ints(rate << 16, 505, 256, 256, 2));
        byte[] sound = atom("trak", atom("tkhd", ints(3, (int) now, (int) now, 2, 0, duration, 0, 0),
                shorts(0, 0, 0x100, 0), ints(matrix), ints(0, 0)),
                atom("mdia", atom("mdhd", ints(0, (int) now, (int) now, rate, chunks * blocksPerChunk * 505), shorts(0, 0)),
                        atom("minf", atom("smhd", ints(0, 0)), atom("stbl", stsd,
                                atom("stts", ints(0, 1, chunks * blocksPerChunk * 505, 1)),
                                atom("stsc", ints(0, 1, 1, blocksPerChunk * 505, 1)), atom("stco", ints(soundOffsets))))));
        byte[] moov = atom("moov", mvhd, atom("trak", tkhd,
                atom("mdia", mdhd, atom("minf", vmhd, atom("stbl", stts, stco)))), sound);
        return concat(ftyp, mdat, moov);
    }

    private static byte[] atom(String inType, byte[]... inParts) {
        byte[] body = concat(inParts);
        return concat(ints(body.length + 8), ascii(inType), body);
    }

    private static byte[] ascii(String inText) {
        return inText.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] ints(int... inValues) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int v : inValues) {
                out.writeInt(v);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] shorts(int... inValues) {
        byte[] result = new byte[inValues.length * 2];
        for (int i = 0; i < inValues.length; i++) {
            result[i * 2] = (byte) (inValues[i] >> 8);
            result[i * 2 + 1] = (byte) inValues[i];
        }
        return result;
    }

    private static byte[] concat(byte[]... inParts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : inParts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
