/*
 * Holds one received datagram in a fixed 1500-byte buffer and, once the buffer is filled, parses
 * its 12-byte big-endian header into a last flag, a total size, a sequence number and a timestamp.
 */
package jp.co.dradania.exilimcore.camera.liveview;

import java.util.Comparator;

public class Packet {
	public static final long MAX_SEQUENCE_NUMBER = 0xffffffffL; // max unsigned 32-bit value

	private byte[] mData;
	private boolean mLast;
	private int mTotalSize;
	private long mSequenceNumber;
	private long mTimestamp;
	private int mDataLength;

	private static Comparator<Packet> sComparator = new Comparator<Packet>() {
		@Override
		public int compare(Packet lhs, Packet rhs) {
			// Orders packets by raw sequence number, ascending.
			return lhs.getSequenceNumber() < rhs.getSequenceNumber() ? -1 : (lhs.getSequenceNumber() > rhs.getSequenceNumber()) ? 1 : 0;
		}
	};

	public static Comparator<Packet> getComparator() {
		return sComparator;
	}
	
	public Packet() {
		mData = new byte[1500];
	}
	
	/**
	 * Call only after the buffer has been filled: bytes 2-3 give an unsigned 16-bit total size,
	 * bytes 4-7 and 8-11 give unsigned 32-bit sequence and timestamp values kept in longs, and the
	 * payload length is the datagram length minus the 12 header bytes, so 1500 gives 1488.
	 */
	public void setLength(int length) {
		mLast = (mData[0] & 0x80) != 0; // bit 7 is last packet flag 
		mTotalSize = ((mData[2] & 0xff) << 8) + ((mData[3] & 0xff) << 0);
		mSequenceNumber = ((mData[4] & 0xffL) << 24) + ((mData[5] & 0xffL) << 16) + ((mData[6] & 0xffL) << 8) + ((mData[7] & 0xffL) << 0);
		mTimestamp = ((mData[8] & 0xffL) << 24) + ((mData[9] & 0xffL) << 16) + ((mData[10] & 0xffL) << 8) + ((mData[11] & 0xffL) << 0);
		mDataLength = length - 12;
	}
	
	public boolean isLast() {
		return mLast;
	}

	public int getTotalSize() {
		return mTotalSize;
	}
	
	public long getSequenceNumber() {
		return mSequenceNumber;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public int getDataLength() {
		return mDataLength;
	}
	
	public byte[] getData() {
		return mData;
	}
}
