/*
 * Parses and writes the body of a track header atom. After the superclass handles its own leading
 * fields, readData fills the track ID, duration, layer, alternate group, volume, a nine-int
 * matrix, width and height in a fixed order, skipping reserved words. writeData emits the same
 * fields in the same order, with zeros in the reserved slots.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class TkhdAtom extends AtomWithCreationAndModificationTime {

  private static final String TAG = TkhdAtom.class.getSimpleName();

  /**
   * Factory entry that pairs the TYPE_tkhd code with a new TkhdAtom of the given size and size
   * form.
   */
  public static final CreateInstance Creator = new CreateInstance() {
    @Override
    public int getType() {
      return TYPE_tkhd;
    }

    @Override
    public Atom create(long size, int type, boolean isLongSize) {
      return new TkhdAtom(size, type, isLongSize);
    }
  };

  private static final int MATRIX_STRUCTURE_SIZE = 9;

  private int mTrackID;
  private long mDuration;
  private short mLayer;
  private short mAlternateGroup;
  private short mVolume;
  /**
   * Nine ints read and written in array order. Its length drives both loops, so resizing it
   * changes the byte layout.
   */
  private int[] mMatrixStructure = new int[MATRIX_STRUCTURE_SIZE];
  private long mTrackWidth;
  private long mTrackHeight;

  public TkhdAtom(long size, int type, boolean isLongSize) {
    super(size, type, isLongSize);
  }

  @Override
  public String toString() {
    return super.toString()
        + ", trackID:" + mTrackID + ", duration:" + mDuration + ", layer:" + mLayer
        + ", alternateGroup:" + mAlternateGroup + ", volume:" + mVolume
        + ", matrixStructure:" + Arrays.toString(mMatrixStructure)
        + ", trackWidth:" + mTrackWidth + ", trackHeight:" + mTrackHeight;
  }

  @Override
  public int readData(InputStream stream) throws IOException {
    int totalReadSize = 0;
    totalReadSize += super.readData(stream);
    mTrackID = readInt(stream);
    readInt(stream);    // reserved
    mDuration = readUInt(stream);
    readInt(stream); readInt(stream);    // reserved
    mLayer = readShort(stream);
    mAlternateGroup = readShort(stream);
    mVolume = readShort(stream);
    readShort(stream);    // reserved
    // Counts the fixed fields just read: 4 track ID, 4 reserved, 4 duration, 8 reserved, then four
    // 2-byte shorts, for 28 bytes. With 36 for the matrix and 8 for width and height, this body
    // adds 72 to the superclass count.
    totalReadSize += 4 + 4 + 4 + 8 + 2 + 2 + 2 + 2;
    for (int i = 0; i < mMatrixStructure.length; i++) {
      mMatrixStructure[i] = readInt(stream);
      totalReadSize += 4;
    }
    mTrackWidth = readUInt(stream);
    totalReadSize += 4;
    mTrackHeight = readUInt(stream);
    totalReadSize += 4;
    return totalReadSize;
  }

  @Override
  public void writeData(OutputStream stream) throws IOException {
    super.writeData(stream);
    writeInt(stream, mTrackID);
    // Reserved slots are written as zero to match the words readData skips, so read then write
    // keeps the layout but not the reserved content.
    writeInt(stream, 0);
    writeUInt(stream, mDuration);
    writeInt(stream, 0);
    writeInt(stream, 0);
    writeShort(stream, mLayer);
    writeShort(stream, mAlternateGroup);
    writeShort(stream, mVolume);
    writeShort(stream, (short) 0);
    for (int i : mMatrixStructure) {
      writeInt(stream, i);
    }
    writeUInt(stream, mTrackWidth);
    writeUInt(stream, mTrackHeight);
  }

}
