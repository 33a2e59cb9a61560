/*
 * Starts and stops the voice UDP channel as a process-wide singleton. startService creates the
 * instance once and ignores later calls until release clears it, and posts message 1 only when
 * audio is enabled and a message handler exists. release closes the UDP channel first, then drops
 * the singleton.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videosdk.LanveriaVoice;

/**
 * 语音服务：登录成功后启动语音 UDP；打开语音时通知应用（消息 1）开始录音。
 */
public class AudioService {

    private static AudioService mInstance;

    private AudioUDP mAudioUDP;

    public static synchronized void startService() {
        if (mInstance != null) {
            return;
        }
        mInstance = new AudioService();
        mInstance.mAudioUDP = AudioUDP.getInstance();
        if (Constants.bOpenAudio && LanveriaVoice.getInstance() != null
                && LanveriaVoice.getInstance().mMessageHandler != null) {
            LanveriaVoice.getInstance().mMessageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * 未启动或已释放时为 null。
     */
    public static synchronized AudioService getInstance() {
        return mInstance;
    }

    public void release() {
        synchronized (AudioService.class) {
            if (mAudioUDP != null) {
                mAudioUDP.Release();
                mAudioUDP = null;
            }
            // Clears the singleton only if it still points here, so an old instance cannot wipe
            // out a newer one started after it.
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
