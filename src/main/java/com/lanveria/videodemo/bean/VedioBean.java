/*
 * Public mutable holder for one frame: payload bytes, timestamp, recording user id and show flag.
 */
package com.lanveria.videodemo.bean;

/**
 * 一帧收到的音频或视频数据。
 */
public class VedioBean {
    public byte[] message;
    public long timestamp;
    public int recording_uid;
    public boolean bShow;
}
