/*
 * Keeps one video UDP channel as a singleton. Unlike the audio service, startService replaces an
 * existing instance: it releases the old one, which also tears down remote video state, and then
 * builds a fresh one. release frees the UDP channel and RecvVedioManager, and clears the singleton
 * only if it still points here.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.videobuffer.RecvVedioManager;
import com.lanveria.videosdk.LanveriaVoice;

/**
 * 视频服务：登录成功且打开视频时启动视频 UDP，并通知应用（消息 53）加本地预览。
 * 释放时一并释放远端视频的分路。
 */
public class VideoService {

    private static VideoService mInstance;

    private VideoUDP mVideoUDP;

    public static synchronized void startService() {
        // Records whether this is a restart; that decides below whether message 53 is posted.
        boolean running = mInstance != null;
        if (running) {
            mInstance.release();
        }
        mInstance = new VideoService();
        mInstance.mVideoUDP = VideoUDP.getInstance();
        // 重连后的登录已有本地预览，不再通知
        if (!running && LanveriaVoice.getInstance() != null && LanveriaVoice.getInstance().mMessageHandler != null) {
            LanveriaVoice.getInstance().mMessageHandler.sendEmptyMessage(53);
        }
    }

    /**
     * 未启动或已释放时为 null。
     */
    public static synchronized VideoService getInstance() {
        return mInstance;
    }

    public void release() {
        synchronized (VideoService.class) {
            if (mVideoUDP != null) {
                mVideoUDP.Release();
                mVideoUDP = null;
            }
            RecvVedioManager.release();
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
