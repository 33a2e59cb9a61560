package h264.com;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lanveria.speex.VoiceManager;

/** The seven decode threads: stopping, empty polls and the wait for audio. */
@RunWith(RobolectricTestRunner.class)
public class AVDecoderServicesTest {

    @Test
    public void releaseRightAfterConstructionStopsTheThread() throws Exception {
        for (int n = 1; n <= 7; n++) {
            CacheRef.getInstance().setFrame(n, 1, 15, 2);
            Class<?> c = Class.forName("h264.com.AVDecoder" + n + "Service");
            Method release = c.getMethod("release");
            Field field = c.getDeclaredField("mDecodeVedioThread");
            field.setAccessible(true);
            Thread[] decodeThread = new Thread[1];
            // on another thread, so a release that never returns fails here instead of hanging
            Thread caller = new Thread(() -> {
                try {
                    Object decoder = c.newInstance();
                    release.invoke(decoder);
                    decodeThread[0] = (Thread) field.get(decoder);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            caller.start();
            caller.join(10000);
            assertFalse("decoder " + n + " keeps running", caller.isAlive());
            assertFalse("decoder " + n + " freed while decoding", decodeThread[0].isAlive());
        }
    }

    /** Queues one frame of n bytes (stamp ts, from uid 5) for slot 1 and waits until the queue has room. */
    private static void push(int n, long ts) throws Exception {
        VedioBean bean = new VedioBean();
        bean.message = n > 3 ? new byte[]{0, 0, 0, 1, 0x41, 1} : new byte[n];
        bean.timestamp = ts;
        bean.recording_uid = 5;
        AVDecoder1Service.mRingQueue.push_back(bean);
        while (AVDecoder1Service.mRingQueue.getSize() > 50) {
            Thread.sleep(1);
        }
    }

    private static void waitDecoded(int frames) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (H264Android.getInstance().frames[1] < frames) {
            assertTrue("frame not decoded", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    @Test
    public void frameAfterManyShortPayloadsIsDecodedAndBigLeadWaitsBriefly() throws Exception {
        H264Android h = H264Android.getInstance();
        CacheRef.getInstance().setFrame(1, 1, 1000, 2); // a 1 ms frame period
        Constants.iSpeakingUID = 5;
        Constants.audio_play_time_stamp = 10000;
        VoiceManager.mRecvBuffer.clear();
        VoiceManager.mRecvBuffer.add(new VedioBean());
        VoiceManager.mRecvBuffer.add(new VedioBean());
        AVDecoder1Service decoder = new AVDecoder1Service();
        try {
            int start = h.frames[1];
            // the thread empties the queue when it starts: queue until a frame is decoded
            long end = System.currentTimeMillis() + 10000;
            while (h.frames[1] == start) {
                assertTrue(System.currentTimeMillis() < end);
                if (AVDecoder1Service.mRingQueue.getSize() == 0) {
                    push(6, 10000);
                }
                Thread.sleep(2);
            }
            int frames = h.frames[1];
            for (int i = 0; i < 501; i++) {
                push(1, 10000);
            }
            push(6, 10000);
            waitDecoded(frames + 1);

            // a frame far ahead of the audio (e.g. after an audio stamp reset) is held at most
            // 500 ms; SystemClock.sleep only moves Robolectric's clock, so the hold shows there
            long before = SystemClock.uptimeMillis();
            push(6, 10000 + 2000000000L);
            waitDecoded(frames + 2);
            assertTrue(SystemClock.uptimeMillis() - before < 1000000000L);
        } finally {
            decoder.release();
            VoiceManager.mRecvBuffer.clear();
            Constants.iSpeakingUID = 0;
            Constants.audio_play_time_stamp = 0;
        }
    }
}
