/*
 * Process-wide switches and state shared across SDK threads. The volatile fields are written on
 * network threads, such as the control reader, and read elsewhere. bOpenAudio and bOpenVideo are
 * plain fields read when the services start.
 */
package com.lanveria.videodemo.utils;

/**
 * 语音 SDK 的全局开关和状态。
 */
public class Constants {

    /**
     * 分发服务器地址（设置项）：GET 带 roomId、appId、uid，返回 "ip:port"。
     * 可由系统属性 lanveria.voice.dispatch 给出，运行前也可直接赋值。
     */
    public static String sDispatchUrl = System.getProperty("lanveria.voice.dispatch", "http://localhost:8090/dispatch");

    // 正在播放的语音时间戳（毫秒），视频解码按它同步
    public static volatile long audio_play_time_stamp = 0;
    // 正在说话的用户
    public static volatile int iSpeakingUID = 0;

    public static boolean bOpenAudio = true;
    public static boolean bOpenVideo = false;
    public static boolean bSupport2G = false;

    // 服务器允许本用户说话后才发送录音
    public static volatile boolean isCanPlayAudio = false;
    // 控制通道正在重连
    public static volatile boolean isOnRecontentAccess = false;
    // 本次登录已完成语音初始化
    public static volatile boolean loginRoom = false;
}
