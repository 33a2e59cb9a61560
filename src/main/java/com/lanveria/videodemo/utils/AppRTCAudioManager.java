/*
 * Puts device audio into call mode for a session and restores it afterwards. init saves the mode,
 * speaker and mute state, takes transient voice-call focus, and routes sound to the speaker unless
 * a wired headset is in. A broadcast receiver then flips the speaker on every plug change. close
 * undoes these steps. The initialized flag makes repeated init or close calls no-ops, and close
 * does nothing before init.
 */
package com.lanveria.videodemo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * 通话音频设置：通信模式，没插耳机时开扬声器；耳机插拔时切换并通知 onStateChangeListener。
 * close() 恢复进入前的设置。
 */
public class AppRTCAudioManager {

    private final Context mContext;
    private final Runnable onStateChangeListener;
    private final AudioManager mAudioManager;
    private boolean initialized = false;
    /**
     * Captured by init and written back by close.
     */
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    private BroadcastReceiver mHeadsetReceiver;

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        mContext = context;
        onStateChangeListener = deviceStateChangeListener;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void init() {
        if (initialized) {
            return;
        }
        savedAudioMode = mAudioManager.getMode();
        savedIsSpeakerPhoneOn = mAudioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = mAudioManager.isMicrophoneMute();

        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setMicrophoneMute(false);
        // For example, with a headset plugged in the speaker is turned off.
        setSpeakerphoneOn(!mAudioManager.isWiredHeadsetOn());

        mHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // state 1 = 插入，0 = 拔出
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                setSpeakerphoneOn(!plugged);
                if (onStateChangeListener != null) {
                    onStateChangeListener.run();
                }
            }
        };
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver may fire right away with the
        // current state and call the listener.
        mContext.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        initialized = true;
    }

    public void close() {
        if (!initialized) {
            return;
        }
        try {
            mContext.unregisterReceiver(mHeadsetReceiver);
        } catch (IllegalArgumentException e) {
            LogUtils.e("AppRTCAudioManager", e.getMessage());
        }
        mHeadsetReceiver = null;
        setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        mAudioManager.setMicrophoneMute(savedIsMicrophoneMute);
        mAudioManager.setMode(savedAudioMode);
        mAudioManager.abandonAudioFocus(null);
        initialized = false;
    }

    private void setSpeakerphoneOn(boolean on) {
        // Writes only when the state actually changes.
        if (mAudioManager.isSpeakerphoneOn() != on) {
            mAudioManager.setSpeakerphoneOn(on);
        }
    }
}
