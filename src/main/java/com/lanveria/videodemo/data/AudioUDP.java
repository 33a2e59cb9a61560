/*
 * Carries voice over UDP to the server's audio port. The constructor reads the port and host from
 * the login cache, binds a local socket to that same port, and starts one sender thread and one
 * receiver thread that loop while bRunning is true. The sender drains the shared static mSendBuf.
 * The receiver unwraps length-prefixed datagrams, keeps only PublishAudioRequest messages, and
 * hands them to the playback queue. Release stops both loops, empties the send queue, closes the
 * socket and frees the singleton.
 */
package com.lanveria.videodemo.data;

import com.example.tutorial.VideoProto;
import com.lanveria.videodemo.bean.VedioBean;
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

import lanveria.speex.VoiceManager;

/**
 * 语音 UDP 通道（与 VideoUDP 相同的做法，用语音端口）：一个线程把 mSendBuf 发往服务器，
 * 另一个线程收取其他用户的 PublishAudioRequest，放进 VoiceManager.mRecvBuffer。
 */
public class AudioUDP {

    private static final String TAG = "AudioUDP";

    private static AudioUDP mInstance;

    // 发送缓冲队列，ApiUtils.SendAudioData 写入
    public static ArrayBlockingQueue<byte[]> mSendBuf = new ArrayBlockingQueue<byte[]>(200);

    private DatagramSocket ds;
    private InetAddress serverAddr;
    private int mPort;
    /**
     * Volatile so both worker threads see the write in Release and leave their loops.
     */
    private volatile boolean bRunning = false;

    public static synchronized AudioUDP getInstance() {
        if (mInstance == null) {
            mInstance = new AudioUDP();
        }
        return mInstance;
    }

    private AudioUDP() {
        try {
            // If the port or host cannot be resolved or bound, ds stays null and no threads start,
            // which leaves the instance inert.
            mPort = CacheRef.getInstance().getAudioProt();
            serverAddr = InetAddress.getByName(CacheRef.getInstance().mIP);
            // 本地端口与服务器的语音端口相同
            ds = new DatagramSocket(null);
            // Address reuse must be set before bind to take effect, which is why the socket is
            // created unbound.
            ds.setReuseAddress(true);
            ds.bind(new InetSocketAddress(mPort));
        } catch (Exception e) {
            LogUtils.e(TAG, "udp init " + e);
            ds = null;
            return;
        }
        bRunning = true;
        Thread send = new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop();
            }
        }, "AudioUDPDataSend");
        Thread recv = new Thread(new Runnable() {
            @Override
            public void run() {
                recvLoop();
            }
        }, "AudioUDPDataRunnable");
        send.start();
        recv.start();
    }

    private void sendLoop() {
        while (bRunning) {
            try {
                // The 20 ms timeout lets the loop re-check bRunning instead of blocking forever on
                // an empty queue.
                byte[] buffer = mSendBuf.poll(20, TimeUnit.MILLISECONDS);
                if (buffer != null && ds != null) {
                    ds.send(new DatagramPacket(buffer, buffer.length, serverAddr, mPort));
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                LogUtils.e(TAG, "send " + e.getMessage());
            }
        }
    }

    private void recvLoop() {
        byte[] receiveBuffer = new byte[4096];
        while (bRunning) {
            try {
                DatagramPacket dp = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                // Closing the socket in Release makes this call throw. bRunning is already false
                // by then, so that exception is not logged.
                ds.receive(dp);
                // Copied out because receiveBuffer is reused by the next receive.
                byte[] buffer = Arrays.copyOfRange(dp.getData(), dp.getOffset(), dp.getOffset() + dp.getLength());
                CheckAudioData(buffer);
            } catch (Exception e) {
                if (bRunning) {
                    LogUtils.e(TAG, "recv " + e.getMessage());
                }
            }
        }
    }

    private void CheckAudioData(byte[] buffer) throws Exception {
        if (buffer.length < 4) {
            return;
        }
        // The first 4 bytes give the frame length including themselves. For example, a 54-byte
        // datagram with header 54 gives packLen 50, and bytes 4..53 are parsed. Headers of 4 or
        // less, or ones claiming more than the datagram holds, are dropped.
        int packLen = ProtoBufParser.bytesToInt(buffer, 0) - 4;
        if (packLen <= 0 || packLen > buffer.length - 4) {
            return;
        }
        VideoProto.VideoMessage message = VideoProto.VideoMessage.parseFrom(Arrays.copyOfRange(buffer, 4, 4 + packLen));
        if (!"PublishAudioRequest".equals(message.getMessageHead().getMessageBodyName())) {
            return;
        }
        VideoProto.PublishAudioRequest request = VideoProto.PublishAudioRequest.parseFrom(message.getMessageBody());
        VedioBean bean = new VedioBean();
        bean.recording_uid = message.getMessageHead().getUserId();
        bean.timestamp = request.getAudioDescript().getTimeStamp();
        bean.message = request.getAudioData().toByteArray();
        // 播放跟不上时丢掉最旧的一帧
        while (!VoiceManager.mRecvBuffer.offer(bean)) {
            VoiceManager.mRecvBuffer.poll();
        }
    }

    public void Release() {
        bRunning = false;
        mSendBuf.clear();
        if (ds != null) {
            ds.close();
        }
        synchronized (AudioUDP.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
