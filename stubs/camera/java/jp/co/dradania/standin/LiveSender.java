/*
 * Stand-in for the camera, written from the app's code (test class path only): the live-view /
 * movie-play sender. JPEG frames go out as UDP datagrams with the 12-byte big-endian header that
 * exilimcore/camera/liveview/Packet.java reads: flags (bit 7 = last), 0, total size (uint16),
 * sequence number (uint32), timestamp (int32, ms), then at most 1488 payload bytes.
 */
package jp.co.dradania.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.IntSupplier;

final class LiveSender extends Thread {

    private static final int HEADER = 12;
    private static final int MAX_PAYLOAD = 1500 - HEADER;

    private final InetAddress mAddress;
    private final int mPort;
    private final IntSupplier mRate;
    private final byte[][] mFrames;
    private final int mFrameLimit;
    private final Runnable mOnEnd;
    private volatile boolean mHalted;
    private volatile int mFramesSent;

    /**
     * @param inRate frames per second, read before each frame (the app changes it by heartBeat)
     * @param inFrameLimit frames to send before ending by itself (movie play), or -1 for no end
     * @param inOnEnd run when the sender ends by itself, not when halted
     */
    LiveSender(InetAddress inAddress, int inPort, IntSupplier inRate, byte[][] inFrames,
               int inFrameLimit, Runnable inOnEnd) {
        super("StandInCamera-live");
        setDaemon(true);
        mAddress = inAddress;
        mPort = inPort;
        mRate = inRate;
        mFrames = inFrames;
        mFrameLimit = inFrameLimit;
        mOnEnd = inOnEnd;
    }

    int getFramesSent() {
        return mFramesSent;
    }

    void halt() {
        mHalted = true;
        interrupt();
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        long sequence = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int k = 0; !mHalted && (mFrameLimit < 0 || k < mFrameLimit); k++) {
                byte[] frame = mFrames[k % mFrames.length];
                int timestamp = (int) (System.currentTimeMillis() - start);
                for (int offset = 0; offset < frame.length; offset += MAX_PAYLOAD) {
                    int length = Math.min(MAX_PAYLOAD, frame.length - offset);
                    byte[] data = new byte[HEADER + length];
                    data[0] = (byte) (offset + length == frame.length ? 0x80 : 0x00);
                    data[2] = (byte) (frame.length >> 8);
                    data[3] = (byte) frame.length;
                    putInt(data, 4, (int) sequence++);
                    putInt(data, 8, timestamp);
                    System.arraycopy(frame, offset, data, HEADER, length);
                    socket.send(new DatagramPacket(data, data.length, mAddress, mPort));
                }
                mFramesSent = k + 1;
                Thread.sleep(1000L / Math.max(1, mRate.getAsInt()));
            }
        } catch (IOException | InterruptedException e) {
            // halted, or the app's port went away
        }
        if (!mHalted && mOnEnd != null) {
            mOnEnd.run();
        }
    }

    private static void putInt(byte[] inData, int inOffset, int inValue) {
        inData[inOffset] = (byte) (inValue >> 24);
        inData[inOffset + 1] = (byte) (inValue >> 16);
        inData[inOffset + 2] = (byte) (inValue >> 8);
        inData[inOffset + 3] = (byte) inValue;
    }
}
