/* Stand-in for the native WebRTC voice engine (libwebrtc voice, not rebuilt here): it keeps the
 * engine state the SDK drives (started, loudspeaker, sending) and one channel per user on the
 * microphone; no audio is processed. */
package com.example.webrtc;

import java.util.LinkedHashMap;
import java.util.Map;

public class AudioActivity {

    private static AudioActivity mInstance;

    private final Map<Integer, UserChannelBean> mChannels = new LinkedHashMap<Integer, UserChannelBean>();
    private int mNextChannel = 0;
    private boolean mStarted = false;
    private boolean mSpeaker = false;
    private boolean mSending = false;

    public static synchronized AudioActivity getInstance() {
        if (mInstance == null) {
            mInstance = new AudioActivity();
        }
        return mInstance;
    }

    public synchronized void release() {
        mChannels.clear();
        mStarted = false;
        mSending = false;
        synchronized (AudioActivity.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    public synchronized void startWebRtcAudio() {
        mStarted = true;
    }

    public synchronized void SetPlayoutSpeaker(boolean speaker) {
        mSpeaker = speaker;
    }

    public synchronized void setAudioSend(boolean send) {
        mSending = mStarted && send;
    }

    public synchronized UserChannelBean getUserChannelBean(int uid) {
        return mChannels.get(uid);
    }

    public synchronized void addIndexWebrtcVoice(UserChannelBean bean) {
        UserChannelBean old = mChannels.get(bean.user_id);
        bean.channel = old != null ? old.channel : mNextChannel++;
        mChannels.put(bean.user_id, bean);
    }

    public synchronized void stopIndexWebrtcVoice(UserChannelBean bean) {
        mChannels.remove(bean.user_id);
        bean.channel = -1;
    }
}
