/*
 * Collects the network packets that make up one encoded live-view image and reassembles their
 * payloads into a byte buffer. set starts a new frame with its timestamp and expected total size.
 * addPackets appends packets and adds their data lengths toward that total, and isCompleted
 * reports when the sum reaches it. getData sorts the packets, handles a sequence range that
 * wrapped past 0xffffffff, and copies each packet's payload without its 12-byte header into the
 * caller's buffer. The decoded Bitmap is stored back on the same frame.
 */
package jp.co.dradania.exilimcore.camera.liveview;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;

public class Frame
{
    private static final String TAG = "Frame";

    /**
     * Packets are kept in arrival order until getData sorts them in place.
     */
    private LinkedList<Packet> mPackets = new LinkedList<Packet>();
    private Bitmap mBitmap;
    private long mTimestamp;
    /**
     * mTotalSize is the expected payload byte count, and mCurrentSize is the running sum of the
     * added packets' data lengths.
     */
    private int mTotalSize;
    private int mCurrentSize;

    public Frame()
    {
    }

    private Frame(final long inTimestamp, final int inTotalSize)
    {
        set(inTimestamp, inTotalSize);
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public int getTotalSize()
    {
        return mTotalSize;
    }

    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    public void setBitmap(final Bitmap inBitmap)
    {
        mBitmap = inBitmap;
    }

    /**
     * After this call getBitmap returns null, so callers must not draw the old bitmap again.
     */
    public void recycleBitmap()
    {
        if (mBitmap != null)
        {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public LinkedList<Packet> getPackets()
    {
        return mPackets;
    }

    public void set(final long inTimestamp, final int inTotalSize)
    {
        mTimestamp = inTimestamp;
        mTotalSize = inTotalSize;
        // Resetting the byte count does not clear mPackets, so packets already held stay in the
        // list.
        mCurrentSize = 0;
    }

    public boolean isCompleted()
    {
        // Uses >= so that packets whose lengths overshoot the total also count as complete.
        return mCurrentSize >= mTotalSize;
    }

    public long getLastSequenceNumber()
    {
        // Returns -1 when no packets are held, a value that no unsigned 32-bit sequence number can
        // take.
        if (mPackets.size() == 0)
            return -1;
        return mPackets.getLast().getSequenceNumber();
    }

    public void addPackets(final Packet inPacket)
    {
        mPackets.addLast(inPacket);
        mCurrentSize += inPacket.getDataLength();
    }

    public void getData(final byte[] inOutputBuffer)
    {
        class Assembler
        {
            int mOffset = 0;

            public void add(final Packet inPacket)
            {
                int theDifference;
                // Negative data lengths are treated as 0, and the usable payload is the packet
                // array minus its 12-byte header.
                final int theDataLength = Math.max(inPacket.getDataLength(), 0);
                final byte[] thePacketData = inPacket.getData();
                final int theAvailable = thePacketData == null ? 0 : Math.max(thePacketData.length - 12, 0);

                // Output is clamped to the space left. With a 100-byte buffer, offset 90 and
                // dataLength 20, only 10 bytes are copied and an error is logged.
                if (inOutputBuffer.length - mOffset >= theDataLength)
                    theDifference = theDataLength;
                else
                {
                    theDifference = Math.max(inOutputBuffer.length - mOffset, 0);
                    Log.e("Frame", "remain=" + theDifference + " < dataLength=" + theDataLength);
                }

                if (theDifference > theAvailable)
                {
                    Log.e("Frame", "available=" + theAvailable + " < dataLength=" + theDifference);
                    theDifference = theAvailable;
                }

                // パケットの先頭12バイトを除いてコピーする。
                if (theDifference > 0)
                    System.arraycopy(thePacketData, 12, inOutputBuffer, mOffset, theDifference);

                // The offset advances by the full data length even when the copy was clamped, so
                // each packet's payload keeps its position and later overflowing packets copy 0
                // bytes.
                mOffset += theDataLength;
            }
        }

        Assembler theAssembler = new Assembler();

        Collections.sort(mPackets, Packet.getComparator());

        int theSize = mPackets.size();

        // 先頭から最後までパケットのシーケンス番号が繋がっているかチェックする。
        boolean theIsRoundTrip = mPackets.get(0).getSequenceNumber() == 0
                && mPackets.get(theSize - 1).getSequenceNumber() == 0xffffffffL;
        int theRoundTripStartPos = 0;

        if (theIsRoundTrip)
        {
            long theSequencenNumber = mPackets.get(0).getSequenceNumber();
            // The first break in consecutive numbers marks where the pre-wrap packets begin. If
            // sorting leaves 0, 1, 0xfffffffe, 0xffffffff, the break is at index 2.
            for (int i = 1; i < theSize; ++i)
            {
                if (mPackets.get(i).getSequenceNumber() != ++theSequencenNumber)
                {
                    theRoundTripStartPos = i;
                    break;
                }
            }
        }

        // Pre-wrap packets are written first. In the example this writes 0xfffffffe and
        // 0xffffffff, then 0 and 1.
        for (int i = theRoundTripStartPos; i < theSize; ++i)
            theAssembler.add(mPackets.get(i));

        if (theIsRoundTrip)
        {
            for (int i = 0; i < theRoundTripStartPos; ++i)
                theAssembler.add(mPackets.get(i));
        }
    }

}
