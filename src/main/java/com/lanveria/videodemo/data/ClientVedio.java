/*
 * Manages the TCP control connection as a singleton. connectAsyn starts a daemon reader thread
 * that connects and publishes the output stream under the object's lock. It then signals connected
 * and hands each frame body to the listener until release, end of stream or an error.
 * writeData2Stream queues writes onto one sender thread, so they go out in call order without
 * blocking the caller. release marks the object released, closes the socket (which ends the
 * reader) and stops the sender; listener.broken fires only for endings release did not cause.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.listener.AudioRoomListener;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProtoBufParser;
import com.lanveria.videodemo.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 控制通道（TCP）。connectAsyn 在自己的线程里连接并按帧读取（4 字节长度含自身 + 消息体），
 * 写入在单独的发送线程里进行。release() 关闭连接，不报告掉线。
 */
public class ClientVedio {

    private static final String TAG = "ClientVedio";
    /**
     * Lengths above 1 MiB end the read loop, so a bad header never triggers a huge allocation.
     */
    private static final int MAX_FRAME = 1024 * 1024;

    private static ClientVedio mInstance;

    private Socket mSocket;
    private OutputStream mOutput;
    /**
     * Volatile because the reader loop checks it without taking the lock.
     */
    private volatile boolean mReleased = false;
    /**
     * One thread keeps writes in the order they were queued.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    public static synchronized ClientVedio getInstance() {
        if (mInstance == null) {
            mInstance = new ClientVedio();
        }
        return mInstance;
    }

    /**
     * timeout：连接超时（毫秒），0 为不限。
     */
    public void connectAsyn(final int timeout, final String ip, final int port, final AudioRoomListener listener) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(ip, port), timeout);
                    // Checked under the lock so that if release ran during connect, this new
                    // socket is closed instead of left open.
                    synchronized (ClientVedio.this) {
                        if (mReleased) {
                            socket.close();
                            return;
                        }
                        mSocket = socket;
                        mOutput = socket.getOutputStream();
                    }
                    LogUtils.f(TAG, "connected " + ip + ":" + port);
                    listener.connected();
                    InputStream input = socket.getInputStream();
                    byte[] head = new byte[4];
                    while (!mReleased) {
                        // Zeroing first means a read that reaches end of stream leaves a length of
                        // 0, which the check below treats as the end.
                        Arrays.fill(head, (byte) 0);
                        StreamUtils.readAll(input, head);
                        int packLen = ProtoBufParser.bytesToInt(head, 0);
                        // 长度至少含自身 4 字节；读到 0 说明流已结束
                        if (packLen < 4 || packLen > MAX_FRAME) {
                            break;
                        }
                        // A header of 20, for example, gives a 16-byte body.
                        byte[] body = new byte[packLen - 4];
                        StreamUtils.readAll(input, body);
                        // A release during the blocking read suppresses delivery of the frame that
                        // was in flight.
                        if (!mReleased) {
                            listener.success(body);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "socket error " + e);
                }
                // Every exit path of the loop, normal or exceptional, reaches this close.
                closeQuietly(socket);
                if (!mReleased) {
                    listener.broken();
                }
            }
        });
        reader.setName("ClientVedioReader");
        reader.setDaemon(true);
        reader.start();
    }

    public void writeData2Stream(final byte[] data) throws IOException {
        synchronized (this) {
            // Fails before queuing when not connected or already released, so the caller sees the
            // IOException directly.
            if (mReleased || mOutput == null) {
                throw new IOException("control channel not connected");
            }
        }
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Takes the lock that release uses to null mOutput, so a write queued before
                    // release finds null and is skipped.
                    synchronized (ClientVedio.this) {
                        if (mOutput != null) {
                            mOutput.write(data);
                            mOutput.flush();
                        }
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, "write failed " + e);
                    // Closing the socket makes the reader's blocking read fail, which reports
                    // broken unless release caused it.
                    closeQuietly(mSocket);
                }
            }
        });
    }

    public void release() {
        synchronized (this) {
            mReleased = true;
            closeQuietly(mSocket);
            mSocket = null;
            mOutput = null;
        }
        // Drops queued writes and interrupts the one running.
        mSender.shutdownNow();
        synchronized (ClientVedio.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close " + e);
        }
    }
}
