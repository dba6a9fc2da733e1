/*
 * Runs a live view session: a receive thread assembles datagrams into frames, finished frames go
 * to the decoder, and the drawer renders them on a surface. Frames and packets come from growable
 * pools so their buffers are reused, and recycling a frame also returns its packets. A one-second
 * timer refreshes every registered rate counter and chooses the frame rate to request through the
 * heartbeat manager. startLive and endLive bracket a session.
 */
package jp.co.dradania.exilimcore.camera.liveview;

import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimcore.camera.HeartBeatManager;

public class LiveViewManager {
	static final boolean REUSE_BITMAP = false;
	private static final boolean SHOW_STATICS = false;
	static final boolean REQUEST_RETRANSMIT = false;
	static final boolean USE_DECODE_THREAD = true;
	static final boolean TIMESTAMP_RECLOCK = false;
	private static final boolean QUEUEING_DECODED_FRAME = true;

	private static final String TAG = "LiveViewManager";
	
	static final int FRAME_FIFO_SIZE = 1;
	private static final int FRAME_POOL_SIZE = 6;
	private static final int PACKET_POOL_SIZE = 40;
	private static final int SO_TIMEOUT = 5000;
	
	private FrameDrawer mFrameDrawer;
	public FrameDecoder mFrameDecoder;
	private PacketReceiver mPacketReceiver;

	private HeartBeatManager mHeartBeatManager;
	private int mMaxFrameRate;
	private Timer mControlFrameRateTimer;
	private Timer mStaticsTimer;

	/**
	 * Each counter here gets calcRate once per timer tick; the packet receiver adds its own frame
	 * and discard counters to this list.
	 */
	List<RateCounter> mRateCounters = new ArrayList<RateCounter>();
	/**
	 * Counts frames dropped before completion; it is in the list only between startLive and
	 * endLive.
	 */
	RateCounter mDropCounter;
	
	private Pool<Frame> mFramePool = new Pool<Frame>(FRAME_POOL_SIZE) {
		@Override
		protected Frame createObject() {
			return new Frame();
		}
		@Override
		public void recycle(Frame frame) {
			clearPacketsWithFrame(frame);
			frame.recycleBitmap();
			super.recycle(frame);
		}
	};
	private Pool<Packet> mPacketPool = new Pool<Packet>(PACKET_POOL_SIZE) {
		@Override
		protected Packet createObject() {
			return new Packet();
		}
	};
	private long mTimestamp;
	
	public LiveViewManager(HeartBeatManager heartBeatManager) {
		mFrameDrawer = new FrameDrawer(this);
		mFrameDecoder = new FrameDecoder(this);

		mDropCounter = new RateCounter();
		
		mHeartBeatManager = heartBeatManager;
		mMaxFrameRate = 30; // default
	}

	public SurfaceHolder.Callback getSurfaceHolderCallback() {
		return mFrameDrawer.new SerfaceViewDrawer();
	}

	public void startLive(int port, String addr, int maxFrameRate) {
		mMaxFrameRate = maxFrameRate;
		mTimestamp = 0;

		mDropCounter.clear();
		// Added on each start and removed once in endLive, so the two calls must alternate.
		mRateCounters.add(mDropCounter);
		
		mFrameDecoder.start();
		
		// A second startLive without endLive keeps the existing receiver and ignores the new port
		// and address.
		if (mPacketReceiver == null) {
			mPacketReceiver = new PacketReceiver(this, port, SO_TIMEOUT, addr);
			mPacketReceiver.start();
		}

		mControlFrameRateTimer = new Timer();
		mControlFrameRateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				controlFrameRate();
			}
		}, 0, 1000);
	}

	public void endLive() {
		if (mHeartBeatManager != null) {
			mHeartBeatManager.setRequestFrameRate(-1);
		}

		if (mControlFrameRateTimer != null) {
			mControlFrameRateTimer.cancel();
			mControlFrameRateTimer = null;
		}
		if (mStaticsTimer != null) {
			mStaticsTimer.cancel();
			mStaticsTimer = null;
		}

		if (mPacketReceiver != null) {
			mPacketReceiver.stop();
			mPacketReceiver = null;
		}
		mFrameDecoder.stop();
		
		mRateCounters.remove(mDropCounter);
	}
	
	public void setFrameAspectRatioChangedCallback(FrameDrawer.FrameAspectRatioChangedCallback callback) {
		mFrameDrawer.setFrameAspectRatioChangedCallback(callback);
	}
	
	public void setFrameRotate(Float rotate) {
		mFrameDrawer.setFrameRotate(rotate);
	}
	
	private void controlFrameRate() {
		for (RateCounter rateCounter : mRateCounters) {
			rateCounter.calcRate();
		}
		
		if (mHeartBeatManager == null) {
			return;
		}
		
		int frameRate;
		int requestFrameRate = mHeartBeatManager.getRequestFrameRate();
		// Without a receiver, or before any frame rate has been measured, 7 fps is requested.
		if (mPacketReceiver == null) {
			frameRate = 7;
		} else if (mPacketReceiver.getFrameRate() <= 0) {
			frameRate = 7;
		} else {
			if (mPacketReceiver.getDiscardRate() > 0) {
				// When drops are seen, request one below the received rate, capped at the maximum
				// minus the rounded-up discard rate; e.g. max 30, received 20.4 and discarded 3.2
				// give min(21 - 1, 30 - 4) = 20. If discards are at or above the maximum, 1 fps is
				// requested.
				if (mMaxFrameRate > mPacketReceiver.getDiscardRate()) {
					frameRate = (int)Math.ceil(mPacketReceiver.getFrameRate()) - 1;
					frameRate = Math.min(frameRate, mMaxFrameRate - (int)Math.ceil(mPacketReceiver.getDiscardRate()));
				} else {
					frameRate = 1;
				}
			} else {
				// With no drops but heartbeat errors, back off to one below the received rate.
				if (mHeartBeatManager.getErrorCount() > 0) {
					frameRate = (int)Math.ceil(mPacketReceiver.getFrameRate()) - 1;
				} else {
					// Otherwise climb by half the gap to the maximum, e.g. a request of 10 with
					// max 30 gives 20; within 2 of the maximum the request rises by 1.
					if (mMaxFrameRate - requestFrameRate > 2) {
						frameRate = requestFrameRate + (int)Math.floor((double)(mMaxFrameRate - requestFrameRate) / 2);
					} else{
						frameRate = requestFrameRate + 1;
					}
				}
			}
		}
		// Negative results become 1 and anything above 30 is cut to 30.
		if (frameRate < 0)
			frameRate = 1;
		if (frameRate > 30)
			frameRate = 30;
		mHeartBeatManager.setRequestFrameRate(frameRate);
	}

	Frame createFrame(long timestamp, int numPackets) {
		Frame frame = mFramePool.get();
		frame.set(timestamp, numPackets);
		return frame;
	}

	void releaseFrame(Frame frame) {
		mFramePool.recycle(frame);
	}

	void clearPacketsWithFrame(Frame frame) {
		LinkedList<Packet> packets = frame.getPackets();
		for (Packet packet : packets) {
			releasePacket(packet);
		}
		packets.clear();
	}

	public long getTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * Only moves forward, keeping the largest timestamp seen.
	 */
	void setTimestamp(long timestamp) {
		if (timestamp > mTimestamp) {
			mTimestamp = timestamp;
		}
	}

	Packet createPacket() {
		return mPacketPool.get();
	}

	void releasePacket(Packet packet) {
		mPacketPool.recycle(packet);
	}
	
	/**
	 * Free list filled with size objects up front; get creates one more when the list runs empty,
	 * so mSize counts objects created rather than ones free, and get and recycle both lock the
	 * pool.
	 */
	private static abstract class Pool<T> {
		public int mSize;
		private LinkedList<T> mList = new LinkedList<T>();
		
		public Pool(int size) {
			for (int i = 0; i < size; i++) {
				mList.add(createObject());
			}
			mSize = size;
		}

		public int size() {
			return mSize;
		}
		
		public T get() {
			synchronized (this) {
				if (mList.size() == 0) {
					mList.add(createObject());
					mSize++;
				}
				return mList.remove();
			}
		}

		public void recycle(T object) {
			synchronized (this) {
				mList.add(object);
			}
		}

		protected abstract T createObject();
	}
}
