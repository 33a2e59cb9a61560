/*
 * Runs the video media channel over one UDP socket bound to the port that CacheRef.getVideoProt
 * returns. The constructor opens the socket and starts two threads that share it. VideoUDPDataSend
 * drains the static mSendBuf queue, which ApiUtils.SendVideoData fills, and sends each framed
 * packet to the server at CacheRef's IP and that same port. VideoUDPDataRunnable receives
 * datagrams, strips their 4-byte length prefix in CheckVideoData and hands the body to a
 * VideoUdpListener. Release stops both loops, closes the socket and clears the singleton so the
 * next getInstance builds a new one.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.listener.VideoUdpListener;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProtoBufParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoUDP {

    public static final int KEY_AUDIO_SOCKET = 0x00000002;

    private static final String TAG = "VideoUDP";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile VideoUDP mInstance;

    /**
     * Zero-length array used only as the monitor for getInstance.
     */
    private static byte[] mSynLock = new byte[0];// 同步锁

    /**
     * Static, so producers can queue without holding an instance; it holds up to 200 packets, and
     * Release empties it.
     */
    public static ArrayBlockingQueue<byte[]> mSendBuf = new java.util.concurrent.ArrayBlockingQueue<byte[]>(
            200);// 发送缓冲队列

    private VideoUdpListener mListener;

    private DatagramSocket ds = null;

    private Thread mVideoUDPDataRunnable = null;

    private volatile boolean isUDPDataRunning = false;

    /**
     * Reused for every receive; DatagramSocket.receive cuts any datagram longer than 10240 bytes
     * to this size.
     */
    private byte[] receiveBuffer = new byte[10240];

    private volatile boolean bSending = false;

    private Thread mVideoSendRunnable = null;

    private InetAddress serverAddr;

    public static VideoUDP getInstance() {
        if (mInstance == null) {
            synchronized (mSynLock) {
                // Second check inside the lock stops two threads that both saw null from building
                // two sockets on the same port.
                if (mInstance == null) {
                    mInstance = new VideoUDP();
                }
            }
        }
        return mInstance;
    }

    public VideoUDP() {

        try {
            serverAddr = InetAddress.getByName(CacheRef.getInstance().mIP);
            // Created unbound so that reuse can be enabled first; setReuseAddress only takes
            // effect if called before bind.
            ds = new DatagramSocket(null);
            ds.setReuseAddress(true);
            ds.bind(new InetSocketAddress(CacheRef.getInstance().getVideoProt()));
        } catch (Exception e) {
            // If the name lookup or socket creation fails, ds stays null and both threads started
            // below return at once.
            e.printStackTrace();

        }

        mVideoSendRunnable = new Thread(new VideoUDPDataSend());
        mVideoSendRunnable.setName("VideoUDPDataSend");
        mVideoSendRunnable.start();

        mListener = new VideoUdpListener();
        mVideoUDPDataRunnable = new Thread(new VideoUDPDataRunnable());
        mVideoUDPDataRunnable.setName("VideoUDPDataRunnable");
        mVideoUDPDataRunnable.start();
    }

    class VideoUDPDataSend implements Runnable {
        @Override
        public void run() {
            try {
                bSending = true;
                if (ds == null) {
                    return;
                }
                while (bSending) {
                    if (ds == null) {
                        LogUtils.d(TAG, "udp broken!!!");
                        return;
                    }
                    if (mSendBuf == null || mSendBuf.size() != 0) {
                        LogUtils.d(TAG, "SendBuf size=" + mSendBuf.size());
                        // Waits at most 1 ms, so the loop keeps returning to its bSending check.
                        byte[] buffer = mSendBuf.poll(1, TimeUnit.MILLISECONDS);
                        try {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, serverAddr, CacheRef.getInstance().getVideoProt());
                            ds.send(packet);
                        } catch (Exception e) {
                            LogUtils.e("UDPERROR", "network " + e.getMessage());
                            // A failed send drops only that packet and goes straight to the next
                            // one without the 2 ms pause.
                            continue;
                        }
                        Thread.sleep(2);
                    } else {
                        Thread.sleep(2);
                    }
                }

            } catch (Exception e) {
                LogUtils.e("UDPERROR", "err " + e.getMessage());

            }
        }
    }

    /**
     * Accepts a datagram only if its prefix, which counts itself, fits the bytes received. For a
     * 104-byte datagram with prefix 104, packLen is 100 and bytes 4 to 103 go to the listener;
     * with prefix 120, 116 exceeds 100 and nothing is passed on.
     */
    public void CheckVideoData(byte[] buffer) {
        if (buffer == null || buffer.length < 4) {
            return;
        }
        int packLen = ProtoBufParser.bytesToInt(buffer, 0);
        packLen -= 4;
        if (packLen > 0 && packLen <= buffer.length - 4) {
            LogUtils.e("AUDIO Data", "len=" + packLen + " packLen=" + (packLen + 4));
            byte[] body = new byte[packLen];
            System.arraycopy(buffer, 4, body, 0, packLen);
            mListener.success(body);
        }
    }

    class VideoUDPDataRunnable implements Runnable {

        @Override
        public void run() {
            try {
                isUDPDataRunning = true;
                if (ds == null) {
                    return;
                }
                while (isUDPDataRunning) {
                    if (ds == null) {
                        LogUtils.d(TAG, "udp broken!!!");
                        return;
                    }
                    DatagramPacket dp = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                    // Blocks until a datagram arrives; Release closing ds makes this throw
                    // SocketException, which ends the thread through the outer catch.
                    ds.receive(dp);
                    // Copies only the bytes of this datagram, since receiveBuffer still holds
                    // leftovers from longer earlier ones.
                    byte[] buffer = Arrays.copyOfRange(dp.getData(), dp.getOffset(), dp.getOffset() + dp.getLength());
                    CheckVideoData(buffer);
                    Thread.sleep(2);
                }
            } catch (Exception e) {

            }
        }
    }

    public void Release() {
        // The sender loop sees this within its next few milliseconds; the receiver leaves only
        // when close below interrupts its blocked receive.
        bSending = false;
        isUDPDataRunning = false;
        mListener = null;
        mSendBuf.clear();
        // Cleared so the next getInstance opens a new socket and starts new threads.
        mInstance = null;
        if (ds != null) {
            ds.close();
            ds = null;
        }
    }

}
