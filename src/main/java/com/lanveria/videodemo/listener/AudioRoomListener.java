/*
 * Turns control-channel events into messages on the SDK's main handler. success decodes each frame
 * as a VideoMessage and dispatches by body name. A login response stores the ports and room type,
 * may start the video service, and reports success or failure. Mic and audio-control notices are
 * parsed into PlayerInfo and forwarded. Video notices reach the receive queue only while the video
 * service exists. connected and broken both clear the reconnect flag before reporting.
 */
package com.lanveria.videodemo.listener;

import android.os.Handler;
import android.os.Message;

import com.example.tutorial.VideoProto;
import com.lanveria.videodemo.data.VideoService;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.videobuffer.RecvVedioManager;
import com.lanveria.videosdk.LanveriaVoice;

/**
 * 控制通道的事件：连上、收到一帧、掉线。结果交给 LanveriaVoice.mHandler。
 */
public class AudioRoomListener {

    private static final String TAG = "AudioRoomListener";

    public void connected() {
        Constants.isOnRecontentAccess = false;
        send(57, null, 0);
    }

    public void success(byte[] body) {
        try {
            VideoProto.VideoMessage message = VideoProto.VideoMessage.parseFrom(body);
            String name = message.getMessageHead().getMessageBodyName();
            LogUtils.d(TAG, "recv " + name);
            if ("LoginVideoRoomResponse".equals(name)) {
                VideoProto.LoginVideoRoomResponse response = VideoProto.LoginVideoRoomResponse.parseFrom(message.getMessageBody());
                // Any nonzero result ends login handling here, leaving the cached ports and room
                // type unchanged.
                if (response.getResult() != 0) {
                    send(64, null, 0);
                    return;
                }
                // Cached before the video service starts, so a UDP channel built afterwards reads
                // the new port from this cache, as AudioUDP's constructor does.
                CacheRef.getInstance().setAudioProt(response.getAudioPort());
                CacheRef.getInstance().setVideoProt(response.getVideoPort());
                CacheRef.getInstance().setRoomType(response.getRoomType());
                if (Constants.bOpenVideo) {
                    VideoService.startService();
                }
                if (response.getRoomType() == VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM
                        || response.getRoomType() == VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM) {
                    // The server's app value travels in arg2 only for these two room types; every
                    // other type posts 54 with 0.
                    send(52, null, response.getAppValue());
                } else {
                    send(54, null, 0);
                }
            } else if ("UpMicNotify".equals(name)) {
                send(97, VideoProto.PlayerInfo.parseFrom(message.getMessageBody()), 0);
            } else if ("DownMicNotify".equals(name) || "AudioCtrolNotify".equals(name)) {
                VideoProto.PlayerInfo player = VideoProto.PlayerInfo.parseFrom(message.getMessageBody());
                // Only the local user's own notice changes isCanPlayAudio; every notice is still
                // forwarded.
                if (player.getUserId() == CacheRef.getInstance().getUserID()) {
                    Constants.isCanPlayAudio = player.getAudioControl() != VideoProto.AudioCtrol.AUDIO_SILENCE;
                }
                send(98, player, 0);
            } else if ("VideoNotify".equals(name) && VideoService.getInstance() != null) {
                // 视频通知归视频服务的接收队列，视频服务释放时一并停止
                RecvVedioManager.getInstance().getRecvQueue().pushVedioJetterData(VideoProto.VideoNotify.parseFrom(message.getMessageBody()));
            }
        } catch (Exception e) {
            // A malformed frame is logged and dropped, and the reader keeps going; unknown body
            // names are ignored without logging.
            LogUtils.e(TAG, "bad frame " + e);
        }
    }

    /**
     * 非主动断开（release 之外）的掉线，或连接失败；清掉重连标志，让下一次 89 再连。
     */
    public void broken() {
        Constants.isOnRecontentAccess = false;
        send(89, null, 0);
    }

    private static void send(int what, Object obj, int arg2) {
        LanveriaVoice voice = LanveriaVoice.getInstance();
        // With no SDK instance the event is dropped silently.
        if (voice == null) {
            return;
        }
        Handler handler = voice.mHandler;
        Message msg = handler.obtainMessage(what);
        msg.obj = obj;
        msg.arg2 = arg2;
        handler.sendMessage(msg);
    }
}
