/*
 * Tests for TranscodeStatus, ADPCMDecoder and Mp4MetaDataEditor, run under Robolectric. The
 * helpers at the end build atoms as raw bytes, each an int size and a four-character type followed
 * by its bodies. They write those bytes to files in a per-test temporary folder. The editor test
 * builds a source MOV and a temporary MP4, runs edit(), then parses the result with AtomParser to
 * check times, QVMI placement and chunk offsets.
 */
package jp.co.dradania.exilimcore.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradania.exilimcore.media.atom.Atom;
import jp.co.dradania.exilimcore.media.atom.AtomParser;
import jp.co.dradania.exilimcore.media.atom.AtomWithCreationAndModificationTime;
import jp.co.dradania.exilimcore.media.atom.ContainerAtom;
import jp.co.dradania.exilimcore.media.atom.MdhdAtom;
import jp.co.dradania.exilimcore.media.atom.QVMIAtom;
import jp.co.dradania.exilimcore.media.atom.StcoAtom;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void transcodeStatusFlags() {
        for (TranscodeStatus status : TranscodeStatus.values()) {
            // Checks every enum value, so a newly added status is also checked against
            // isTranscoding.
            assertEquals(status.name(), status == TranscodeStatus.TRANSCODING, status.isTranscoding());
        }
        assertTrue(TranscodeStatus.DID_TRANSCODE.isEnd());
        assertTrue(TranscodeStatus.DID_FAIL.isEnd());
        assertFalse(TranscodeStatus.WILL_TRANSCODE.isEnd());
        assertFalse(TranscodeStatus.TRANSCODING.isEnd());
    }

    /**
     * One stereo block, 3 samples per channel: the header sample, then 2 codes (low nibble first).
     * L: 100, index 0 (step 7). code 7: 7>>3 + 7 + 7>>1 + 7>>2 = 0+7+3+1 = 11 -> 111, index 8 (step 16).
     *    code 9 (sign + 1): -(16>>3 + 16>>2) = -(2+4) -> 105.
     * R: -200, index 10 (step 19). code 4: 19>>3 + 19 = 21 -> -179, index 12 (step 23).
     *    code 0xC (sign + 4): -(23>>3 + 23) = -25 -> -204.
     * L's codes start at byte 8, R's at byte 12 (4-byte groups per channel in turn).
     */
    @Test
    public void adpcmStereoBlock() {
        byte[] block = {0x64, 0x00, 0x00, 0x00, 0x38, (byte) 0xFF, 0x0A, 0x00,
                (byte) 0x97, 0, 0, 0, (byte) 0xC4, 0, 0, 0};
        // Larger than needed; only the first six interleaved samples are compared.
        short[] out = new short[block.length * 2];
        // outBytes of 12 means 3 samples × 2 channels × 2 bytes, so samples = min(3, 12 / 4) = 3
        // per channel.
        ADPCMDecoder.fPCMDl_Strb_SetFrameADPCM2ch(out, out, 3 * 4, block, 3, 1);
        assertArrayEquals(new short[]{100, -200, 111, -179, 105, -204}, Arrays.copyOf(out, 6));
    }

    @Test
    public void editorRestampsCarriesQvmiAndShiftsChunkOffsets() throws IOException {
        File mov = write("src.mov", atom("moov", atom("udta", atom("QVMI", "QV-DATA".getBytes()))));
        // 16 bytes: the 8-byte header plus two 4-byte fields.
        byte[] ftyp = atom("ftyp", "isom".getBytes(), new byte[4]);
        // The stco body holds the offsets as fixed-size ints, so moov's length does not depend on
        // chunk0 and can be measured first. Here it is 296.
        int moovLength = moov(0).length;
        // The first byte after the mdat header: 16 + 296 + 8 = 320, with the second chunk 4 bytes
        // later.
        int chunk0 = ftyp.length + moovLength + 8;
        File tmp = write("a.mp4.tmp", ftyp, moov(chunk0), atom("mdat", "AAAABBBB".getBytes()));
        File dst = new File(mFolder.getRoot(), "a.mp4");
        // Whole seconds, because version-0 mvhd, tkhd and mdhd store times in seconds; a
        // millisecond part would not survive the round trip.
        Date date = new Date(1546398245000L);
        final List<Double> progress = new ArrayList<>();

        // Completion is always reported at the end, so the last value must be 1.0 whatever the 500
        // ms throttle did.
        new Mp4MetaDataEditor(mov.getPath(), tmp.getPath(), dst.getPath(), date, 500,
                p -> progress.add(p)).edit();

        // The editor leaves its input file in place.
        assertTrue(tmp.exists());
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        ContainerAtom moov = (ContainerAtom) new AtomParser(dst.getPath()).parse().findByType(Atom.TYPE_moov);
        ContainerAtom trak = (ContainerAtom) moov.findByType(Atom.TYPE_trak);
        ContainerAtom mdia = (ContainerAtom) trak.findByType(Atom.TYPE_mdia);
        MdhdAtom mdhd = (MdhdAtom) mdia.findByType(Atom.TYPE_mdhd);
        for (Atom atom : new Atom[]{moov.findByType(Atom.TYPE_mvhd), trak.findByType(Atom.TYPE_tkhd), mdhd}) {
            assertEquals(atom.toString(), date, ((AtomWithCreationAndModificationTime) atom).getCreationTime());
            assertEquals(atom.toString(), date, ((AtomWithCreationAndModificationTime) atom).getModificationTime());
        }
        // A field other than the times must survive the rewrite of mdhd.
        assertEquals(600, mdhd.getTimeScale());
        QVMIAtom qvmi = (QVMIAtom) ((ContainerAtom) moov.findByType(Atom.TYPE_udta)).findByType(Atom.TYPE_QVMI);
        assertArrayEquals("QV-DATA".getBytes(), qvmi.getData());
        // moov grew by udta + QVMI headers and the data; the chunks still point at their bytes
        StcoAtom stco = (StcoAtom) ((ContainerAtom) ((ContainerAtom) mdia.findByType(Atom.TYPE_minf))
                .findByType(Atom.TYPE_stbl)).findByType(Atom.TYPE_stco);
        // Both offsets moved by the 23 bytes moov grew, for example 320 to 343.
        assertEquals(Arrays.asList(chunk0 + 23L, chunk0 + 27L), stco.getChunkOffsets());
        // Reads the bytes at the new offsets, confirming that they still land on the chunk data
        // inside mdat.
        assertEquals("AAAA", readAt(dst, stco.getChunkOffsets().get(0)));
        assertEquals("BBBB", readAt(dst, stco.getChunkOffsets().get(1)));
    }

    @Test
    public void emptyContainerLeavesItsSiblingBesideIt() throws IOException {
        // An empty udta (size 8) is followed by mvhd, so the parser must stop udta at its own size
        // rather than taking mvhd as its child.
        File mov = write("empty.mov", atom("moov", atom("udta"), atom("mvhd", new byte[100])));
        ContainerAtom moov = (ContainerAtom) new AtomParser(mov.getPath()).parse().findByType(Atom.TYPE_moov);
        assertTrue(moov.findByType(Atom.TYPE_mvhd) != null);
    }

    /** mvhd, tkhd and mdhd (version 0) with zero times; stco with two chunks of 4 bytes. */
    private static byte[] moov(int chunk0) throws IOException {
        // mdhd's ints are version/flags, creation, modification, timescale 600, duration 1000 and
        // language. stco's ints are version/flags, entry count 2 and the two offsets.
        return atom("moov", atom("mvhd", new byte[100]),
                atom("trak", atom("tkhd", new byte[84]),
                        atom("mdia", atom("mdhd", ints(0, 0, 0, 600, 1000, 0)),
                                atom("minf", atom("stbl", atom("stco", ints(0, 2, chunk0, chunk0 + 4)))))));
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    /**
     * Size is 8 plus the bodies. writeBytes writes one byte per char, so the type must be four
     * ASCII characters.
     */
    private static byte[] atom(String type, byte[]... bodies) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int size = 8;
        for (byte[] body : bodies) {
            size += body.length;
        }
        out.writeInt(size);
        out.writeBytes(type);
        for (byte[] body : bodies) {
            out.write(body);
        }
        return bytes.toByteArray();
    }

    private File write(String name, byte[]... parts) throws IOException {
        File file = new File(mFolder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }

    /**
     * Decodes the four bytes with the default charset; the test data is ASCII only.
     */
    private static String readAt(File file, long offset) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[4];
            in.seek(offset);
            in.readFully(bytes);
            return new String(bytes);
        }
    }
}
