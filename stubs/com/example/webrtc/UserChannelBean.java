/* Stand-in for the native WebRTC voice engine's per-user channel record (not rebuilt here). */
package com.example.webrtc;

public class UserChannelBean {
    public int user_id;
    // 引擎分配的通道号，-1 为未分配
    public int channel = -1;
}
