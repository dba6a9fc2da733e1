/*
 * Receives live view datagrams on a background thread and assembles them into frames keyed by the
 * timestamp in each packet header. Each datagram is read straight into a pooled Packet's buffer
 * and grouped into the frame for its timestamp, and once that frame reports completion it is
 * handed to the manager's decoder. An older incomplete frame is dropped when a newer timestamp
 * appears. Frame and discard counters are registered with the manager so its timer can turn them
 * into rates, and start rebinds the port if stop closed the socket.
 */
package jp.co.dradania.exilimcore.camera.liveview;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

public class PacketReceiver {
	private static final String TAG = "PacketReceiver";
	
	private Thread mThread;
	private volatile boolean mDoneThread;
	private DatagramSocket mRcvSocket;
	private DatagramPacket mPacket;
	private RateCounter mRateCounter;
	private RateCounter mDiscardRateCounter;
	private Frame mCurrentFrame;
	private SortedMap<Long, Frame> mFrameCache;
	private LiveViewManager mLiveViewManager;
	private boolean mLogReceiveError;
	private DatagramSocket mSendSocket;
	private DatagramPacket mSendPacket;
	private InetSocketAddress mSendAddress;
	private byte[] mSendBuffer;
	private int mRcvBytes;
	private int mNumPackets;
	private int mPort;
	private int mTimeout;
	
	public PacketReceiver(LiveViewManager liveViewManager, int port, int timeout, String addr) {
		mPacket = new DatagramPacket(new byte[1500], 1500);
		
		mRateCounter = new RateCounter();
		mDiscardRateCounter = new RateCounter();
		mLiveViewManager = liveViewManager;

		mLogReceiveError = true;
		mPort = port;
		mTimeout = timeout;
		try {
			mRcvSocket = new DatagramSocket(null);
			bindReceiveSocket(mRcvSocket, port, timeout);
			Log.d(TAG, "Port=" + port + ", Timeout=" + mRcvSocket.getSoTimeout());
		} catch (Exception e) {
			Log.e(TAG, "mSocket = new DatagramSocket failed. " + e);
			// On failure the socket is closed and the counters are never registered.
			if (mRcvSocket != null)
				mRcvSocket.close();
			return;
		}

		if (addr != null) {
			try {
				mSendSocket = new DatagramSocket();
			} catch (Exception e) {
				Log.e(TAG, "mSendSocket = new DatagramSocket failed. " + e);
				return;
			}
			mSendAddress = new InetSocketAddress(addr, port);
			mSendBuffer = new byte[12];
			Arrays.fill(mSendBuffer, (byte)0);
			mSendBuffer[0] = 64;
			try {
				mSendPacket = new DatagramPacket(mSendBuffer, 12, mSendAddress);
			} catch (Exception e) {
				Log.e(TAG, "new DatagramPacket failed. " + e);
			}
		}
		mLiveViewManager.mRateCounters.add(mRateCounter);
		mLiveViewManager.mRateCounters.add(mDiscardRateCounter);
	}
	
	private static void bindReceiveSocket(DatagramSocket socket, int port, int timeout) throws SocketException {
		// Reuse has to be set before bind to take effect; it lets start bind the same port again
		// after stop has closed the previous socket.
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		socket.setSoTimeout(timeout);
	}

	@Override
	protected void finalize() throws Throwable {
		// Deregisters the rate counters and closes the send socket when the receiver is collected.
		mLiveViewManager.mRateCounters.remove(mRateCounter);
		mLiveViewManager.mRateCounters.remove(mDiscardRateCounter);
		if (mSendSocket != null)
			mSendSocket.close();
		super.finalize();
	}

	/**
	 * Returns the bytes received since the previous call and resets the total; it locks against
	 * the increment in receive.
	 */
	public synchronized int getRcvBytes() {
		int rcvBytes = mRcvBytes;
		mRcvBytes = 0;
		return rcvBytes;
	}

	public void start() {
		// The thread clears mThread itself on exit, so start does nothing while a stopped thread
		// is still winding down.
		if (mThread != null) {
			return;
		}
		if (mRcvSocket != null && mRcvSocket.isClosed()) {
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket(null);
				bindReceiveSocket(socket, mPort, mTimeout);
			} catch (Exception e) {
				Log.e(TAG, "restart: new DatagramSocket failed. " + e);
				if (socket != null)
					socket.close();
				return;
			}
			mRcvSocket = socket;
		}
		mDoneThread = false;
		mLogReceiveError = true;
		mThread = new Thread() {
			@Override
			public void run() {
				Log.i(TAG, "receive thread: enter.");
				try {
					// The loop ends once stop sets mDoneThread; a receive timeout just returns, so
					// the flag is rechecked at least once per timeout period.
					while (!mDoneThread) {
						PacketReceiver.this.receive();
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception caught in receive thread" + e);
				}
				mThread = null;
				Log.i(TAG, "receive thread: exit.");
			}
		};
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
	}
	
	public void stop() {
		if (mThread == null) {
			return;
		}
		// Closing the socket makes a blocked receive throw at once, and turning off error logging
		// keeps that expected failure quiet.
		mDoneThread = true;
		if (mRcvSocket != null) {
			mLogReceiveError = false;
			mRcvSocket.close();
		}
	}

	public int getFrameCacheSize() {
		if (mFrameCache != null) {
			return mFrameCache.size();
		} else {
			return 0;
		}
	}

	public int getFrameCount() {
		return mRateCounter.getCount();
	}

	public float getFrameRate() {
		return mRateCounter.getRate(); 
	}
	
	public int getDiscardCount() {
		return mDiscardRateCounter.getCount();
	}
	
	public float getDiscardRate() {
		return mDiscardRateCounter.getRate(); 
	}
	
	public int getNumPackets() {
		return mNumPackets;
	}
	
	private void receive() {
		Packet packet = mLiveViewManager.createPacket();
		// Point the datagram at the pooled packet's buffer so data lands there without a copy;
		// setData also resets the receive length to the full 1500 bytes.
		mPacket.setData(packet.getData());
		try {
			mRcvSocket.receive(mPacket);
			synchronized (this) {
				mRcvBytes += mPacket.getLength();
			}
		} catch (SocketTimeoutException e) {
			if (mLogReceiveError)
				Log.e(TAG, "DatagramSocket.receive failed (timeout). " + e); // timeout
			// On every early return the unused packet goes back to the pool.
			mLiveViewManager.releasePacket(packet);
			return;
		} catch (Exception e) {
			if (mLogReceiveError)
				Log.e(TAG, "DatagramSocket.receive failed. " + e);
			mLiveViewManager.releasePacket(packet);
			return;
		}

		// A datagram shorter than the 12-byte header cannot be parsed.
		if (mPacket.getLength() < 12) {
			mLiveViewManager.releasePacket(packet);
			return;
		}

		packet.setLength(mPacket.getLength());
		Frame frame = getFrame(packet);
		// Null means the packet belongs to a frame older than the one being built.
		if (frame == null) {
			mLiveViewManager.releasePacket(packet);
			return;
		}
		
		frame.addPackets(packet);
		if (frame.isCompleted()) {
			// Tracks the largest packet count seen in any completed frame.
			int size = frame.getPackets().size();
			if (mNumPackets < size)	mNumPackets = size;
			mRateCounter.sampling();
			// Detaching here makes the next packet start a new frame instead of adding to this
			// one.
			removeFrame(frame);
			
			mLiveViewManager.mFrameDecoder.setFrameToDecode(frame);
		}
	}

	private Frame getFrame(Packet packet) {
		Frame frame = null;
		long timestamp = packet.getTimestamp();
		int totalSize = packet.getTotalSize();
		if (mFrameCache != null) {
			frame = mFrameCache.get(timestamp);
			if (frame == null) {
				frame = mLiveViewManager.createFrame(timestamp, totalSize);
				mFrameCache.put(timestamp, frame);

				// Entries are sorted by timestamp, so walking from the start up to the new key
				// evicts every older frame and counts the incomplete ones as drops.
				Iterator<Map.Entry<Long, Frame>> it = mFrameCache.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Long, Frame> entry = it.next();
					if (entry.getKey() >= timestamp)
						break;
					if (!entry.getValue().isCompleted()) {
						mDiscardRateCounter.sampling();
						mLiveViewManager.mDropCounter.sampling();
					}
					mLiveViewManager.releaseFrame(entry.getValue());
					it.remove();
				}
			}
		} else { // mFrameCache == null; (dont retransmit request)
			// Only one frame is built at a time. E.g. with a frame at timestamp 1000, a packet
			// stamped 1033 drops that frame as incomplete and starts a new one, while a packet
			// stamped 990 is ignored.
			frame = mCurrentFrame;
			if (frame != null) {
				if (timestamp > frame.getTimestamp()) {
					mLiveViewManager.releaseFrame(frame); // discard bad frame
					mDiscardRateCounter.sampling();
					mLiveViewManager.mDropCounter.sampling();
					frame = null;
				} else if (timestamp < frame.getTimestamp()) {
					Log.i(TAG, "old packet received. " + timestamp);
					return null;
				}
			}
			if (frame == null) {
				frame = mLiveViewManager.createFrame(timestamp, totalSize);
				mCurrentFrame = frame;
			}
		}
		return frame;
	}
	
	private void removeFrame(Frame frame) {
		if (mFrameCache != null) {
			mFrameCache.remove(frame.getTimestamp());
		} else {
			mCurrentFrame = null;
		}
	}
	
	private void requestRetransmit(long startSeq, long endSeq) {
		Log.i(TAG, "requestRetransmit: " + startSeq + " - " + endSeq);
		for (long sequenceNumber = startSeq; sequenceNumber < endSeq; sequenceNumber++) {
			long n = (sequenceNumber > Packet.MAX_SEQUENCE_NUMBER) ? (sequenceNumber - Packet.MAX_SEQUENCE_NUMBER) : sequenceNumber;
			mSendBuffer[4] = (byte)(n >> 24);
			mSendBuffer[5] = (byte)(n >> 16);
			mSendBuffer[6] = (byte)(n >> 8);
			mSendBuffer[7] = (byte)(n >> 0);
			try {
				mSendSocket.send(mSendPacket);
			} catch (Exception e) {
				Log.e(TAG, "mSendSocket.send failed. " + e);
			}
		}
	}
}
