/*
 * Runs a producer-consumer pipeline. putData() copies PCM into a bounded input queue; the worker
 * thread polls that queue, encodes each frame with SpeexUtils and offers the bytes to a bounded
 * output queue. Both queues hold 50 items and drop anything offered while full. release() stops
 * the loop, interrupts the thread and empties both queues, and the worker closes its codec as it
 * exits.
 */
package lanveria.speex;

import com.lanveria.videodemo.utils.LogUtils;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 在自己的线程里把录到的 PCM 帧编码成 Speex；编码结果由 getData() 取走。
 */
public class AudioEncoder implements Runnable {

    private static final String TAG = "AudioEncoder";

    private final ArrayBlockingQueue<short[]> mInput = new ArrayBlockingQueue<short[]>(50);
    private final ArrayBlockingQueue<byte[]> mOutput = new ArrayBlockingQueue<byte[]>(50);
    private volatile boolean isRunning = false;
    private Thread mThread;

    public void startThread() {
        // mThread is never set back to null, so a second call, including one after release(),
        // starts nothing.
        if (mThread == null) {
            isRunning = true;
            mThread = new Thread(this, "AudioEncoder");
            mThread.start();
        }
    }

    /**
     * 放入一帧 PCM（data 从 offset 起的 size 个采样）；队列满时丢弃。
     */
    public void putData(long ts, short[] data, int offset, int size) {
        if (isRunning) {
            // The copy keeps the queued frame independent of later writes to the caller's array.
            // Frames offered before startThread() or after release() are dropped.
            mInput.offer(Arrays.copyOfRange(data, offset, offset + size));
        }
    }

    public boolean isGetData() {
        return !mOutput.isEmpty();
    }

    public byte[] getData() {
        return mOutput.poll();
    }

    public void release() {
        isRunning = false;
        if (mThread != null) {
            mThread.interrupt();
        }
        mInput.clear();
        mOutput.clear();
    }

    @Override
    public void run() {
        SpeexUtils speex = new SpeexUtils(0);
        // This 200-byte scratch buffer is reused for every frame, which is why each result is
        // copied down to len before it is queued.
        byte[] encoded = new byte[200];
        try {
            while (isRunning) {
                // The timed poll lets the loop notice that isRunning has turned false within about
                // 20 ms, even without an interrupt.
                short[] pcm = mInput.poll(20, TimeUnit.MILLISECONDS);
                if (pcm == null) {
                    continue;
                }
                int len = speex.encode(pcm, 0, encoded, pcm.length);
                if (len > 0) {
                    mOutput.offer(Arrays.copyOf(encoded, len));
                }
            }
        } catch (InterruptedException e) {
            LogUtils.d(TAG, "stopped");
        } catch (Exception e) {
            LogUtils.e(TAG, "encode " + e);
        } finally {
            speex.close();
        }
    }
}
