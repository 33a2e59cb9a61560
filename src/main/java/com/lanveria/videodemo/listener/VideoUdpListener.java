/*
 * Filters decoded video datagrams: only PublishVideoRequest bodies reach RecvVedioManager, keyed
 * by the sender's user id from the message head. Other body names are ignored, and parse errors
 * are logged and dropped.
 */
package com.lanveria.videodemo.listener;

import com.example.tutorial.VideoProto;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.videobuffer.RecvVedioManager;

/**
 * 视频 UDP 收到的消息体：其他用户的 PublishVideoRequest 交给 RecvVedioManager。
 */
public class VideoUdpListener {

    public void success(byte[] body) {
        try {
            VideoProto.VideoMessage message = VideoProto.VideoMessage.parseFrom(body);
            if ("PublishVideoRequest".equals(message.getMessageHead().getMessageBodyName())) {
                RecvVedioManager.getInstance().onVideoFrame(message.getMessageHead().getUserId(),
                        VideoProto.PublishVideoRequest.parseFrom(message.getMessageBody()));
            }
        } catch (Exception e) {
            LogUtils.e("VideoUdpListener", "bad video frame " + e);
        }
    }
}
