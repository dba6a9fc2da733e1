/*
 * Decodes live-view frames into Bitmaps on a dedicated thread and hands them to the drawer.
 * Incoming frames go into a decode FrameFifo that blocks its reader until a frame is set. The
 * decoder thread takes the earliest frame, reassembles and decodes it, and puts it into a
 * non-blocking draw FrameFifo, which getFrameToDraw reads. Each FrameFifo.set releases whatever
 * frame was still queued back to LiveViewManager, so a slow consumer sees only the newest frame.
 * Frames the decoder cannot decode are released at once.
 */
package jp.co.dradania.exilimcore.camera.liveview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.LinkedList;

public class FrameDecoder
{
    private static final String TAG = "FrameDecoder";

    private LiveViewManager mLiveViewManager;
    private Decoder mDecoder;
    private FrameFifo mFrameToDrawFifo;
    private FrameFifo mFrameToDecodeFifo;

    public FrameDecoder(LiveViewManager inLiveViewManager)
    {
        mLiveViewManager = inLiveViewManager;
        // The draw fifo never blocks, so the drawing timer gets null when nothing is ready. The
        // decode fifo blocks the decoder thread while empty.
        mFrameToDrawFifo = new FrameFifo(false, mLiveViewManager);
        mFrameToDecodeFifo = new FrameFifo(true, mLiveViewManager);
        mDecoder = new Decoder(mLiveViewManager);
    }

    public void start()
    {
        mDecoder.start();
    }

    public void stop()
    {
        mDecoder.stop();
    }

    public float getFrameRate()
    {
        return mDecoder.getFrameRate();
    }

    public int getFrameToDrawFifoSize()
    {
        return mFrameToDrawFifo.size();
    }

    public int getFrameToDecodeFifoSize()
    {
        return mFrameToDecodeFifo.size();
    }

    public Frame getFrameToDraw()
    {
        return mFrameToDrawFifo.getLatest();
    }

    public void setFrameToDecode(final Frame inFrame)
    {
        mFrameToDecodeFifo.set(inFrame);
    }

    /**
     * Each method that removes frames is synchronized on the fifo, and every frame dropped or
     * replaced is returned through LiveViewManager.releaseFrame.
     */
    private class FrameFifo
    {
        private LinkedList<Frame> mFifo;
        private boolean mWaitNotify;
        private LiveViewManager mLiveViewManager;
        /**
         * Offset between frame timestamps and System.currentTimeMillis, reset by adjustTicksOffset
         * whenever playback falls behind or runs ahead.
         */
        private long mTicksOffset;

        public FrameFifo(final boolean inWaitNotify, LiveViewManager inLiveViewManager)
        {
            mFifo = new LinkedList<Frame>();
            mWaitNotify = inWaitNotify;
            mLiveViewManager = inLiveViewManager;
        }

        public int size()
        {
            return mFifo.size();
        }

        public synchronized Frame getEarliest()
        {
            // For the decode fifo this may block. A null result means the fifo was still empty
            // after waking.
            waitSet();

            if (mFifo.size() == 0)
                return null;

            return mFifo.removeFirst();
        }

        public synchronized Frame getLatest()
        {
            waitSet();

            if (mFifo.size() == 0)
                return null;

            // The newest frame wins, and every older frame is released and counted as dropped.
            Frame theResultFrame = mFifo.removeLast();

            while (mFifo.size() > 0)
            {
                // 最も古い要素を取り出して、releaseFrameする。
                mLiveViewManager.releaseFrame(mFifo.removeFirst());
                mLiveViewManager.mDropCounter.sampling();
            }

            return theResultFrame;
        }

        public synchronized Frame getTimeMatched()
        {
            waitSet();

            if (mFifo.size() == 0)
                return null;

            // Walks from the oldest frame and takes the first one whose 33 ms slot has not passed.
            // With offset 0 and now 1000, a frame stamped 950 ends at 983, so it is dropped unless
            // it is the last one. A frame stamped 980 ends at 1013, so it is taken.
            long theTicksNow = System.currentTimeMillis();
            Frame theResultFrame;
            long theTimestamp;

            while (true)
            {
                theResultFrame = mFifo.removeFirst();
                theTimestamp = theResultFrame.getTimestamp();
                final long theTimestampNext = theTimestamp + 33;
                final long theTicksNowOffset = theTicksNow + mTicksOffset;

                if (theTimestamp > theTicksNowOffset)
                {
                    // A frame ahead of the clock resyncs the offset, so its timestamp becomes the
                    // new now.
                    adjustTicksOffset(theTimestamp, theTicksNow);
                    break;
                }
                else if (theTimestampNext > theTicksNowOffset)
                {
                    break;
                }
                else if (mFifo.size() == 0)
                {
                    // All frames were late, so the newest is shown anyway and the clock is
                    // resynced to it.
                    adjustTicksOffset(theTimestamp, theTicksNow);
                    break;
                }

                mLiveViewManager.releaseFrame(theResultFrame);
                mLiveViewManager.mDropCounter.sampling();
            }
            return theResultFrame;
        }

        public synchronized void set(Frame inFrame)
        {
            // Since set is the only method that adds, the fifo holds at most one frame after this
            // loop.
            while (mFifo.size() >= 1)
                mLiveViewManager.releaseFrame(mFifo.removeFirst());

            mFifo.addLast(inFrame);
            notifySet();
        }

        private synchronized void waitSet()
        {
            if (!mWaitNotify)
                return;
            // A single wait() releases the monitor until notifySet or a spurious wakeup. Callers
            // therefore recheck the size afterwards.
            if (mFifo.size() == 0)
            {
                try
                {
                    wait();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "wait failed. " + e);
                }
            }
        }

        private synchronized void notifySet()
        {
            if (!mWaitNotify)
                return;
            notify();
        }

        private void adjustTicksOffset(final long inTimestamp, final long inTicksNow)
        {
            mTicksOffset = inTimestamp - inTicksNow;
        }
    }

    private class Decoder
    {
        private LiveViewManager mLiveViewManager;
        private Bitmap mBitmap;
        private Thread mThread;
        private boolean mDoneThread;
        private BitmapFactory.Options mOptions;
        /**
         * Starts at 0x8000 bytes and only grows, to the largest total size seen.
         */
        private byte[] mDataBuffer = new byte[0x8000];
        private RateCounter mRateCounter = new RateCounter();

        public Decoder(LiveViewManager inLiveViewManager)
        {
            mLiveViewManager = inLiveViewManager;
            mOptions = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel.
            mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            mLiveViewManager.mRateCounters.add(mRateCounter);
        }

        public void start()
        {
            // A second start is ignored while the thread exists. The thread clears mThread itself
            // when it exits.
            if (mThread != null)
                return;

            mDoneThread = false;
            mThread = new Thread()
            {
                @Override
                public void run()
                {
                    Log.i(TAG, "decode thread: enter.");
                    while (!mDoneThread)
                    {
                        Frame theFrame = mFrameToDecodeFifo.getEarliest();

                        if (theFrame != null)
                        {
                            if (mDecoder.decode(theFrame))
                            {
                                // Putting the frame into the draw fifo releases any decoded frame
                                // that was never drawn.
                                mFrameToDrawFifo.set(theFrame);
                                mRateCounter.sampling();
                            }
                            else
                            {
                                mLiveViewManager.releaseFrame(theFrame);
                            }
                        }
                    }
                    mThread = null;
                    Log.i(TAG, "decode thread: exit.");
                }
            };
            mThread.setPriority(Thread.MAX_PRIORITY);
            mThread.start();
        }

        public void stop()
        {
            if (mThread == null)
                return;
            mDoneThread = true;
            // Setting null wakes the thread blocked in getEarliest. It receives null, sees
            // mDoneThread, and leaves the loop, so join can return.
            mFrameToDecodeFifo.set(null);
            try
            {
                mThread.join();
            }
            catch (Exception e)
            {
                Log.e(TAG, "mThread.join failed. " + e);
            }
        }

        public float getFrameRate()
        {
            return mRateCounter.getRate();
        }

        public boolean decode(final Frame inoutFrame)
        {
            boolean theResult = false;
            final int totalSize = inoutFrame.getTotalSize();

            // mDataBuffer may be larger than totalSize, so only the first totalSize bytes are
            // decoded below.
            if (mDataBuffer.length < totalSize)
                mDataBuffer = new byte[totalSize];

            inoutFrame.getData(mDataBuffer);

            // The packets are handed back once their payload has been copied, before decoding,
            // because the bitmap no longer needs them.
            mLiveViewManager.clearPacketsWithFrame(inoutFrame);

            Bitmap theBitmap = null;
            try
            {
                theBitmap = BitmapFactory.decodeByteArray(mDataBuffer, 0, totalSize, mOptions);

                if (theBitmap != null)
                    theResult = true;
                else
                    Log.e(TAG, "BitmapFactory.decodeByteArray returns null.");
            }
            catch (Exception e)
            {
                Log.e(TAG, "BitmapFactory.decodeByteArray failed. " + e);
            }
            // The bitmap is stored even when null, so a failed frame carries no image.
            inoutFrame.setBitmap(theBitmap);
            return theResult;
        }
    }
}
