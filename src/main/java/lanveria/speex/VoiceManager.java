/*
 * Keeps a lazy singleton that owns at most one recorder, chosen by LanveriaVoice's mIsBlue flag,
 * and one playback thread. The playback thread drains the static mRecvBuffer in 20 ms polls and
 * decodes each bean with SpeexUtils. It then publishes the bean's uid and timestamp into Constants
 * and writes the PCM to an AudioTrack on the voice-call stream. release() stops the recorder and
 * the thread, empties the buffer, zeroes the shared Constants and drops the singleton, so the next
 * getInstance() builds a new manager.
 */
package lanveria.speex;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 本人录音（StartAudioRecord）和其他人语音的播放（StartAudioPlay）。
 * 播放时记下正在说话的用户和语音时间戳，视频解码按它们同步。
 */
public class VoiceManager {

    private static final String TAG = "VoiceManager";

    // 收到的语音帧（AudioUDP 写入）
    public static ArrayBlockingQueue<VedioBean> mRecvBuffer = new ArrayBlockingQueue<VedioBean>(100);

    private static VoiceManager mInstance;

    private AudioRecordService mRecordService;
    private BluetoothAudioRecordService mBluetoothRecordService;
    /**
     * volatile so that the play thread sees release() set this to false.
     */
    private volatile boolean isPlaying = false;
    private Thread mPlayThread;

    public static synchronized VoiceManager getInstance() {
        if (mInstance == null) {
            mInstance = new VoiceManager();
        }
        return mInstance;
    }

    public synchronized void StartAudioRecord() {
        // If either recorder already exists, the call does nothing.
        if (mRecordService != null || mBluetoothRecordService != null) {
            return;
        }
        LanveriaVoice voice = LanveriaVoice.getInstance();
        if (voice != null && voice.mIsBlue) {
            // 蓝牙 SCO 连上后才开始录音
            mBluetoothRecordService = new BluetoothAudioRecordService();
            mBluetoothRecordService.mAudioManager.startBluetoothSco();
        } else {
            mRecordService = new AudioRecordService();
            mRecordService.startThread();
        }
    }

    public synchronized void StartAudioPlay() {
        // A second call while a thread exists does nothing; release() clears mPlayThread so
        // playback can be started again.
        if (mPlayThread != null) {
            return;
        }
        isPlaying = true;
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "VoicePlay");
        mPlayThread.start();
    }

    private void play() {
        int minBuf = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 3200) * 2, AudioTrack.MODE_STREAM);
        SpeexUtils speex = new SpeexUtils(0);
        // Sized to one codec frame of samples, and out holds two bytes per sample.
        short[] pcm = new short[speex.getFrameSize()];
        byte[] out = new byte[pcm.length * 2];
        try {
            track.play();
            while (isPlaying) {
                VedioBean bean = mRecvBuffer.poll(20, TimeUnit.MILLISECONDS);
                if (bean == null || bean.message == null) {
                    continue;
                }
                int n = speex.decode(bean.message, pcm, pcm.length);
                // Frames that fail to decode or yield no samples are skipped without touching
                // Constants.
                if (n <= 0) {
                    continue;
                }
                // These are written only after a successful decode, so the video side sees the uid
                // and timestamp of audio that is actually being played.
                Constants.iSpeakingUID = bean.recording_uid;
                Constants.audio_play_time_stamp = bean.timestamp;
                // 16 位小端 PCM
                for (int i = 0; i < n; i++) {
                    // For example, the sample -2 becomes the bytes 0xFE then 0xFF.
                    out[2 * i] = (byte) pcm[i];
                    out[2 * i + 1] = (byte) (pcm[i] >> 8);
                }
                track.write(out, 0, n * 2);
            }
        } catch (InterruptedException e) {
            LogUtils.d(TAG, "play stopped");
        } catch (Exception e) {
            LogUtils.e(TAG, "play " + e);
        } finally {
            speex.close();
            // stop() throws IllegalStateException on a track that is not properly initialised;
            // release() still runs after it.
            try {
                track.stop();
            } catch (IllegalStateException e) {
                LogUtils.e(TAG, "stop " + e.getMessage());
            }
            track.release();
        }
    }

    public void release() {
        synchronized (this) {
            if (mRecordService != null) {
                mRecordService.release();
                mRecordService = null;
            }
            if (mBluetoothRecordService != null) {
                mBluetoothRecordService.release();
                mBluetoothRecordService = null;
            }
            // The flag is cleared before the interrupt, so the loop ends whether it wakes from the
            // interrupt or from a poll timeout.
            isPlaying = false;
            if (mPlayThread != null) {
                mPlayThread.interrupt();
                mPlayThread = null;
            }
        }
        // This runs outside the instance lock; the static buffer is also filled from outside this
        // class.
        mRecvBuffer.clear();
        Constants.iSpeakingUID = 0;
        Constants.audio_play_time_stamp = 0;
        synchronized (VoiceManager.class) {
            // The singleton is dropped only if it still refers to this instance.
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
