/*
 * Decodes H.264 NAL payloads on a dedicated thread through the native decoder reached by
 * H264Android's ...5 methods. The constructor reads frame rate, frame type and orientation from
 * CacheRef, initializes the decoder at the chosen size and starts the thread. The thread takes
 * frames from the static mRingQueue and decodes each within a per-frame time budget. Frames from
 * the current speaker are also aligned to the audio play timestamp while the voice buffer holds
 * more than one entry. release() stops the loop, joins the thread and frees the decoder, in that
 * order.
 */
package h264.com;

import android.os.SystemClock;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.videobuffer.RecvVedioManager;
import com.lanveria.videodemo.videobuffer.VedioRingQueue;

/**
 * AVDecoderService
 */
public class AVDecoder5Service {
    // Message type
    public static final String MSG_VEDIO_DATA = "vedio";

    // Message
    public static final int START_ENCODE = 1;

    private static final String TAG = "AVDecoderOtherService";
    /**
     * Stays null when decoder init fails, and release() checks for that.
     */
    private Thread mDecodeVedioThread;
    /**
     * Loop flag for the decoder thread. It is set true in the constructor, before the thread
     * starts, and only release() clears it. The loop checks it once per pass.
     */
    private volatile boolean isDecoderVedioThread = false;

    private int iLength;

    private boolean bDataInit = false;

    /**
     * Order matters here: the flag is set before the thread starts, otherwise its loop would exit
     * on its first check.
     */
    public AVDecoder5Service() {

        isDecoderVedioThread = true;
        if (mRingQueue != null) {
            mRingQueue.clear();
        }
        // time budget per frame in ms
        delta = 1000 / CacheRef.getInstance().mFrameValue5;

        int iReturn;
        if (CacheRef.getInstance().mFrameType5 == 0) {
            // Orientation 2 puts width first: type 0 gives 352x288 and any other type gives
            // 320x240. Any other orientation swaps them to 288x352 or 240x320.
            if (CacheRef.getInstance().mFrameOri5 == 2) {//wide
                iReturn = H264Android.getInstance().InitDecoder5(352, 288);
            } else {
                iReturn = H264Android.getInstance().InitDecoder5(288, 352);
            }
        } else {
            if (CacheRef.getInstance().mFrameOri5 == 2) {//wide
                iReturn = H264Android.getInstance().InitDecoder5(320, 240);
            } else {
                iReturn = H264Android.getInstance().InitDecoder5(240, 320);
            }
        }
        // Only a return of 1 counts as success. On failure release() finds no thread, skips the
        // join, frees the decoder and leaves the flag false.
        if (iReturn != 1) {
            release();
            return;
        }

        this.mDecodeVedioThread = new Thread(new AVDecodeVedioRunnableExt());
        this.mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
        this.mDecodeVedioThread.start();
    }

    /**
     * h264 decoder releases
     */
    public void release() {
        // Clears the flag, waits for the thread to leave its loop at the next check, then frees
        // the native decoder.
        isDecoderVedioThread = false;
        if (mDecodeVedioThread != null) {
            try {
                // Blocks the caller until the loop sees the cleared flag. A pass can be asleep in
                // the up-to-500 ms sync wait, so this may take that long. Joining before
                // UninitDecoder5 keeps the decoder from being freed during a DecoderNal5 call.
                mDecodeVedioThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status for the caller. The decoder is freed on the next
                // line either way.
                Thread.currentThread().interrupt();
            }
        }
        H264Android.getInstance().UninitDecoder5();
    }


    /**
     * Static, so every instance of this class shares this one queue. It is separate from
     * AVDecoder6Service's queue. Both the constructor and the thread clear it on start.
     */
    public static VedioRingQueue mRingQueue = new VedioRingQueue();

    /**
     * Public and 0 until the constructor sets it from the frame rate.
     */
    public long delta = 0;
    /**
     * Decoding thread
     */
    class AVDecodeVedioRunnableExt implements Runnable {

        @Override
        public void run() {
            // The whole loop sits inside this try, so one exception from any step ends the thread
            // for good while the flag stays true.
            try {
                LogUtils.d(TAG, "start run DecodeAACRunnable :  " + isDecoderVedioThread);

                // Clears leftover receive state and queued frames, so decoding starts from data
                // that arrives after the thread is running.
                if (RecvVedioManager.getInstance() != null) {
                    RecvVedioManager.getInstance().getVedioFrame().Clean();
                }
                if (mRingQueue != null) {
                    mRingQueue.clear();
                }

                while (isDecoderVedioThread) {
                    // Clears every queued frame, not just the oldest, once the depth reaches 100.
                    // The next pass then waits for new data.
                    if (mRingQueue.getSize() >= 100) {
                        //Decoder is too slow, queued frames are discarded
                        mRingQueue.clear();
                        continue;
                    }
                    // Taken before dequeuing, so the pacing below also counts any sync wait: after
                    // a 300 ms wait, endTime is negative and no extra sleep follows.
                    long startTime = System.currentTimeMillis();
                    VedioBean bean = mRingQueue.get_first_data();
                    // Payloads of 3 bytes or fewer count as empty; each one sleeps 20 ms.
                    if (bean == null || bean.message == null || bean.message.length == 0 || bean.message.length <= 3) {
                        SystemClock.sleep(20);
                        continue;
                    }
                    LogUtils.e("JetterSizeExt", "Buffer Data" + mRingQueue.getSize());
                    // Only frames whose recording_uid matches the speaking user, with more than
                    // one voice buffer entry, take the audio-sync path. All others go to the plain
                    // paced decode below.
                    if (Constants.iSpeakingUID == bean.recording_uid && VoiceManager.mRecvBuffer.size() > 1) {
                        // The timestamp difference is cast to int and later slept as milliseconds.
                        // Positive means the video is ahead of the audio.
                        int diff = (int) (bean.timestamp - Constants.audio_play_time_stamp);
                        LogUtils.d("JetterData Ext", "--------------" + "            " + diff);
                        LogUtils.d("Data Ext", "video stamp" + bean.timestamp
                                + "  audio time=" + Constants.audio_play_time_stamp);

                        //video lags far behind the audio: decode at once
                        if (diff < 0 && Math.abs(diff) > 500) {
                            SystemClock.sleep(1);
                            // Returns at once with only a 1 ms sleep and no pacing, so a backlog
                            // of late frames drains quickly. A diff of -800 decodes immediately.
                            H264Android.getInstance().DecoderNal5(bean.message, bean.message.length, null, 0);
                            continue;

                        }
                        // The wait below runs when diff exceeds 150 and audio has started, and
                        // lasts at most 500 ms: a diff of 300 sleeps 300 ms, one of 800 sleeps 500
                        // ms before decoding.
                        if (diff > 150) {
                            // An audio timestamp of 0 or less means audio has not started. The
                            // frame is decoded on the normal frame budget with no alignment.
                            if (Constants.audio_play_time_stamp <= 0) {
                                LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");
                                int is_avc_sucess = H264Android.getInstance().DecoderNal5(bean.message, bean.message.length, null, 0);
                                long costTs = System.currentTimeMillis() - startTime;
                                long endTime = delta - costTs;
                                LogUtils.e("JetterData code", "send time：" + costTs + " end time:" + endTime + " || result value = " + is_avc_sucess + " data len=" + bean.message.length);
                                if (endTime > 0) {
                                    try {
                                        Thread.sleep(endTime);
                                    } catch (Exception e) {
                                        LogUtils.e("JetterData code", "Thread sleep exception!");
                                    }
                                }
                                continue;
                            } else if (diff > 150) {
                                //video is ahead of the audio: wait
                                SystemClock.sleep(Math.min(diff, 500));
                            }
                        }

                        // Also reached for diffs from -500 through 150, which decode with no sync
                        // wait.
                        int is_avc_sucess = H264Android.getInstance().DecoderNal5(bean.message, bean.message.length, null, 0);
                        long costTs = System.currentTimeMillis() - startTime;
                        // With delta 66 and 20 ms spent since startTime, this sleeps 46 ms.
                        // Overruns skip the sleep.
                        long endTime = delta - costTs;
                        LogUtils.e("JetterData audio", "send time：" + costTs + " end time:" + endTime + " || result value = " + is_avc_sucess + " data len=" + bean.message.length);
                        if (endTime > 0) {
                            try {
                                Thread.sleep(endTime);
                            } catch (Exception e) {
                                LogUtils.e("JetterData audio", "Thread sleep exception!");
                            }
                        }
                    } else {

                        // A frame from a non-speaking user, or one arriving with one or no voice
                        // buffer entries, only gets frame-rate pacing.
                        int is_avc_sucess = H264Android.getInstance().DecoderNal5(bean.message, bean.message.length, null, 0);
                        long costTs = System.currentTimeMillis() - startTime;
                        long endTime = delta - costTs;
                        LogUtils.e("Jetter normal", "send time：" + costTs + " end time:" + endTime + " || result value = " + is_avc_sucess + " data len=" + bean.message.length);
                        if (endTime > 0) {
                            try {
                                Thread.sleep(endTime);
                            } catch (Exception e) {
                                LogUtils.e("Jetter normal", "Thread sleep exception!");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + isDecoderVedioThread);
            }
        }
    }


}
