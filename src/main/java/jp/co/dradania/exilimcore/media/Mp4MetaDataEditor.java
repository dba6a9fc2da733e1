/*
 * Rewrites the temporary MP4 made by the transcoder into the file at dstPath. edit() first parses
 * the source MOV and keeps the bytes of the first QVMI atom it finds. It then streams the
 * top-level atoms of the temporary file to the destination in file order. Every atom except moov
 * is copied in 64 KiB chunks. moov is read whole into memory and rebuilt by writeAtom, which
 * recurses through the parsed tree while consuming the same bytes in the same order. Byte counts
 * go to progress(), which reports to the callback at most once per interval, and edit() ends by
 * reporting 1.0.
 */
package jp.co.dradania.exilimcore.media;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import jp.co.dradania.exilimcore.media.atom.Atom;
import jp.co.dradania.exilimcore.media.atom.AtomParser;
import jp.co.dradania.exilimcore.media.atom.AtomWithCreationAndModificationTime;
import jp.co.dradania.exilimcore.media.atom.Co64Atom;
import jp.co.dradania.exilimcore.media.atom.ContainerAtom;
import jp.co.dradania.exilimcore.media.atom.QVMIAtom;
import jp.co.dradania.exilimcore.media.atom.StcoAtom;

/**
 * Writes the transcoder's MP4 again at dstPath: mvhd, tkhd and mdhd carry the capture date, and
 * the source MOV's private QVMI atom goes into moov/udta. Every other atom is copied as it is.
 * When moov lies before the media data, the chunk offsets move by the growth of moov.
 */
public class Mp4MetaDataEditor {

    /**
     * Receives the fraction of the temporary file written so far, from 0 to 1.
     */
    public interface ProgressCallback {
        void onProgress(double progress);
    }

    private static final int BUFFER_SIZE = 64 * 1024;

    private final String mSrcMovPath;
    private final String mTmpMp4Path;
    private final String mDstPath;
    private final Date mCreationTime;
    private final int mProgressIntervalMsec;
    private final ProgressCallback mProgressCallback;

    /**
     * State for a single edit() call. mUdta must be set before writeAtom runs, because writeAtom
     * compares atoms to it by identity.
     */
    private byte[] mQvmiData;
    private ContainerAtom mUdta;
    private long mTotalBytes;
    private long mBytesDone;
    private long mLastProgressMsec;

    public Mp4MetaDataEditor(String srcMovPath, String tmpMp4Path, String dstPath, Date creationTime,
                             int progressIntervalMsec, ProgressCallback callback) {
        mSrcMovPath = srcMovPath;
        mTmpMp4Path = tmpMp4Path;
        mDstPath = dstPath;
        mCreationTime = creationTime;
        mProgressIntervalMsec = progressIntervalMsec;
        mProgressCallback = callback;
    }

    public void edit() throws IOException {
        QVMIAtom qvmi = findQvmi(new AtomParser(mSrcMovPath).parse());
        mQvmiData = (qvmi != null) ? qvmi.getData() : null;
        ContainerAtom root = new AtomParser(mTmpMp4Path).parse();
        // The root's size is the whole temporary file, so it is the denominator of every progress
        // fraction.
        mTotalBytes = root.getSize();
        mLastProgressMsec = System.currentTimeMillis();

        // If opening the output fails, the input is already open, so it is closed before the
        // exception is rethrown.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mTmpMp4Path), BUFFER_SIZE));
        BufferedOutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(mDstPath), BUFFER_SIZE);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            // Chunk offsets only need to move when an mdat follows moov. For ftyp, moov, mdat this
            // gives true. For ftyp, mdat, moov it stays false, because moov growing at the end
            // leaves the media bytes where they were.
            boolean isMoovSeen = false;
            boolean isMdatAfterMoov = false;
            for (Atom atom : root.getChildren()) {
                isMoovSeen |= atom.isEqualToType(Atom.TYPE_moov);
                isMdatAfterMoov |= isMoovSeen && atom.isEqualToType(Atom.TYPE_mdat);
            }
            for (Atom atom : root.getChildren()) {
                if (atom.isEqualToType(Atom.TYPE_moov)) {
                    // moov is held in memory, so its size must fit in an int.
                    byte[] moov = new byte[(int) atom.getSize()];
                    in.readFully(moov);
                    // Looked up before rewriting, so that writeAtom can recognise the udta node by
                    // identity while it recurses.
                    mUdta = (ContainerAtom) ((ContainerAtom) atom).findByType(Atom.TYPE_udta);
                    // writeAtom consumes its stream, so each pass reads from a fresh stream over
                    // the same moov bytes. The first pass uses offset 0 and measures how much moov
                    // grows. The second pass shifts stco/co64 by that growth. In the test, the
                    // added udta header (8) plus the QVMI header (8) plus 7 data bytes make 23.
                    byte[] newMoov = writeAtom(atom, new DataInputStream(new ByteArrayInputStream(moov)), 0);
                    if (isMdatAfterMoov && newMoov.length != moov.length) {
                        // the stco/co64 sizes do not depend on the offsets, so the second pass keeps the length
                        newMoov = writeAtom(atom, new DataInputStream(new ByteArrayInputStream(moov)), newMoov.length - moov.length);
                    }
                    out.write(newMoov);
                    // Counted at moov's original length, so the progress total stays the size of
                    // the temporary file.
                    progress(moov.length);
                } else {
                    copy(in, out, atom.getSize());
                }
            }
        } finally {
            in.close();
            out.close();
        }
        // Sent after both streams are closed, and regardless of the interval, so callers always
        // see completion.
        mProgressCallback.onProgress(1.0);
    }

    /**
     * Depth-first search in child order. The first QVMI found wins, and null means the source has
     * none.
     */
    private static QVMIAtom findQvmi(Atom atom) {
        if (atom instanceof QVMIAtom) {
            return (QVMIAtom) atom;
        }
        if (atom.isContainer()) {
            for (Atom child : ((ContainerAtom) atom).getChildren()) {
                QVMIAtom found = findQvmi(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the atom from in (header included) and returns it rewritten, header included.
     */
    private byte[] writeAtom(Atom atom, DataInputStream in, long offsetForChunk) throws IOException {
        // The original header is skipped and a new one is built from the rewritten body length in
        // withHeader, so size changes in children propagate up to every parent.
        int headerSize = atom.hasExtendedSize() ? Atom.EXTENDED_HEADER_SIZE : Atom.HEADER_SIZE;
        in.skipBytes(headerSize);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (atom.isContainer()) {
            for (Atom child : ((ContainerAtom) atom).getChildren()) {
                body.write(writeAtom(child, in, offsetForChunk));
            }
            // QVMI goes at the end of udta's existing children. When moov had no udta, a new udta
            // holding QVMI is appended as moov's last child instead.
            if (mQvmiData != null && (atom == mUdta || (mUdta == null && atom.isEqualToType(Atom.TYPE_moov)))) {
                byte[] qvmi = withHeader(Atom.TYPE_QVMI, mQvmiData);
                body.write(atom == mUdta ? qvmi : withHeader(Atom.TYPE_udta, qvmi));
            }
        } else {
            // A leaf's whole body is read even if only its beginning gets rewritten, so the stream
            // stays aligned with the next sibling.
            byte[] data = new byte[(int) (atom.getSize() - headerSize)];
            in.readFully(data);
            if (atom instanceof AtomWithCreationAndModificationTime) {
                ((AtomWithCreationAndModificationTime) atom).setCreationTime(mCreationTime);
                ((AtomWithCreationAndModificationTime) atom).setModificationTime(mCreationTime);
                // Only the bytes written by the atom class replace the start of data; the copy
                // below continues from body.size().
                atom.writeData(body);
            } else if (atom instanceof StcoAtom) {
                ((StcoAtom) atom).writeDataWithOffset(body, offsetForChunk);
            } else if (atom instanceof Co64Atom) {
                ((Co64Atom) atom).writeDataWithOffset(body, offsetForChunk);
            }
            // the bytes the atom class does not write (all of them for other atoms) stay as read
            body.write(data, body.size(), data.length - body.size());
        }
        return withHeader(atom.getType(), body.toByteArray());
    }

    private static byte[] withHeader(int type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Atom.HEADER_SIZE + body.length);
        Atom.writeSizeAndType(out, Atom.HEADER_SIZE + body.length, type);
        out.write(body);
        return out.toByteArray();
    }

    /**
     * readFully throws EOFException if the file ends before the atom's declared size.
     */
    private void copy(DataInputStream in, BufferedOutputStream out, long length) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long remaining = length;
        while (remaining > 0) {
            int n = (int) Math.min(buffer.length, remaining);
            in.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            remaining -= n;
            progress(n);
        }
    }

    /**
     * Throttled by time. With a 500 ms interval, calls that come sooner than 500 ms after the last
     * report only add to mBytesDone.
     */
    private void progress(long bytes) {
        mBytesDone += bytes;
        long now = System.currentTimeMillis();
        if (now - mLastProgressMsec >= mProgressIntervalMsec) {
            mLastProgressMsec = now;
            mProgressCallback.onProgress((double) mBytesDone / mTotalBytes);
        }
    }
}
