/*
 * Receive-side queue for VideoNotify messages. Producers call pushVedioJetterData, which blocks
 * while the queue is full. The constructor starts one named worker thread that drains the queue:
 * it sleeps 2 ms while the queue is empty and logs each message it takes together with the
 * remaining size. The queue field is static, so building another instance replaces the queue that
 * every instance uses. destroy stops the worker, empties the queue and nulls it, and pushes after
 * that are ignored.
 */
package com.lanveria.videodemo.videobuffer;

import android.os.SystemClock;

import com.lanveria.videodemo.utils.LogUtils;
import com.example.tutorial.VideoProto;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 视频接收buffer
 *
 */

public class VideoRecvQueue {

    private final String TAG = "VedioQueue";

    /**
     * Static, so it is shared by all instances and reassigned by each constructor.
     */
    public static ArrayBlockingQueue<VideoProto.VideoNotify> jetterBuffer;

    /**
     * Read by the worker loop on every pass. It is volatile so that a destroy call on another
     * thread is seen and ends the loop.
     */
    private volatile boolean isStart = true;
    private ExecutorService getJetterService;
    private volatile boolean isBuffer = true;

    /**
     * kJetterMaxLen is the queue capacity and must be at least 1, or the ArrayBlockingQueue
     * constructor throws IllegalArgumentException. The worker starts only after the queue exists.
     */
    public VideoRecvQueue(int jetterCount, int kJetterMaxLen) {
        getJetterService = Executors
                .newSingleThreadExecutor(new ThreadFactory() {

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setName("get-jetter-thread-ext");
                        return thread;
                    }
                });
        jetterBuffer = new ArrayBlockingQueue<VideoProto.VideoNotify>(kJetterMaxLen);
        getJetterService.execute(new PollBufferDataRunnable());
    }


    public void clear() {
        if (jetterBuffer != null) {
            jetterBuffer.clear();
        }
        isBuffer = true;
    }

    //杀死所有线程
    public void destroy() {
        // Cleans the frame store that RecvVedioManager holds before the worker is stopped.
        RecvVedioManager.getInstance().getVedioFrame().Clean();
        isStart = false;
        isBuffer = true;
        if (getJetterService != null) {
            // isStart is cleared before shutdownNow interrupts the worker. An interrupted wait
            // then ends in the catch block, and the loop exits on its next check.
            getJetterService.shutdownNow();
        }
        if (jetterBuffer != null) {
            jetterBuffer.clear();
        }
        jetterBuffer = null;
        getJetterService = null;
    }

    public void pushVedioJetterData(VideoProto.VideoNotify message) {
        try {
            // Reads the static field once into a local, so a destroy that nulls it between the
            // null check and put cannot cause a NullPointerException.
            ArrayBlockingQueue<VideoProto.VideoNotify> buffer = jetterBuffer;
            if (buffer != null) {
                buffer.put(message);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    class PollBufferDataRunnable implements Runnable {
        @Override
        public void run() {
            while (isStart) {
                try {
                    if (jetterBuffer != null) {
                        // Sleeping while empty instead of blocking in take lets the loop re-check
                        // isStart about every 2 ms.
                        if (jetterBuffer.size() == 0) {
                            SystemClock.sleep(2);
                            continue;
                        }
                    }
                    VideoProto.VideoNotify jv = null;
                    if (jetterBuffer != null) {
                        // Waits at most 1 ms. A message taken here is only logged and is not
                        // passed on.
                        jv = jetterBuffer.poll(1, TimeUnit.MILLISECONDS);
                    }
                    if (jv != null) {
                        LogUtils.i("Client Recv Queue", "Recv AudioClientRecvQueue to deal with: jitterSize:" + (jetterBuffer != null ? jetterBuffer.size() : 0));
                    }
                } catch (Exception e) {
                    // Any exception is printed and the loop keeps going for as long as isStart
                    // stays true.
                    e.printStackTrace();
                }
            }
        }
    }

}
