/*
 * Parses a file into a tree of atoms under a root ContainerAtom of type "----" whose size is the
 * file length. parse opens the file, runs the recursive readAtoms, closes the stream in a finally
 * block even when parsing throws, and then logs the tree.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AtomParser {

    private static final String TAG = AtomParser.class.getSimpleName();

    private String mPath;

    public AtomParser(String path) {
        AtomMold.initializeCreatorTable();
        mPath = path;
    }

    public ContainerAtom parse() throws IOException {
        long length = new File(mPath).length();
        ContainerAtom atom = new ContainerAtom(length, Atom.TYPE_DASHES, false);
        InputStream inputStream = new FileInputStream(mPath);
        try {
            readAtoms(inputStream, atom, 0, 1);
        } finally {
            inputStream.close();
        }
        AtomUtil.printAtom(TAG, atom);
        return atom;
    }

    /**
     * Starts its count at the parent's own header length, so the loop ends when the count equals
     * the parent's size. For example, a moov of size 100 starts at 8 and stops after children of
     * 40 and 52 bytes. It returns the parent's full length for the caller to add. The root starts
     * at 0, and a clean end of stream ends the loop.
     */
    private int readAtoms(InputStream inputStream, Atom parentAtom, int parentTotalBytesRead, int level) throws IOException {

        int totalBytesRead = parentTotalBytesRead;

        while (parentAtom == null || totalBytesRead != parentAtom.getSize()) {

            AtomMold mold = new AtomMold();
            int bytesRead = mold.read(inputStream);
            if (!Atom.isValidHeaderLength(bytesRead)) {
                if (bytesRead != 0) {
                    throw new IOException("Illegal header length: " + bytesRead + " in readAtoms(" + parentAtom + ", total:" + parentTotalBytesRead + ", level:" + level + ")");
                }
                break;
            }

            Atom atom = mold.newInstance();

            if (atom.isContainer()) {
                totalBytesRead += readAtoms(inputStream, atom, bytesRead, level + 1);
            } else {
                totalBytesRead += atom.getSize();
                // Subtracts the bytes that readData consumed so the skip lands on the next header.
                long bodyLength = mold.getBodyLength(bytesRead) - atom.readData(inputStream);
                inputStream.skip(bodyLength);
            }

            if (parentAtom != null) {
                ((ContainerAtom)parentAtom).add(atom);

                if (totalBytesRead == parentAtom.getSize()) {
                    break;
                }
            }
        }

        return totalBytesRead;
    }
}
