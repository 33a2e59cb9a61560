/*
 * Builds client requests as protobuf VideoMessages and frames them for sending. The request
 * builders follow the same steps. They fill a MessageHead with VERSION, AUTHKEY, a user id and the
 * request's type name, and build the request body. They wrap the head and the serialized body in a
 * VideoMessage, then prepend a length prefix whose value is the serialized message length plus 4.
 * Room, microphone and media-control requests are written straight to ClientVedio's stream. Audio
 * and video frames are queued on the static send queues of AudioUDP and VideoUDP for their sender
 * threads. reconnectControlConnection rebuilds the ClientVedio connection after it drops.
 */
package com.lanveria.videodemo.utils;

import android.content.Context;

import com.lanveria.videodemo.data.AudioUDP;
import com.lanveria.videodemo.data.ClientVedio;
import com.lanveria.videodemo.data.VideoUDP;
import com.lanveria.videodemo.listener.AudioRoomListener;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto;
import com.example.tutorial.VideoProto.AudioCtrol;
import com.example.tutorial.VideoProto.AudioDescript;
import com.example.tutorial.VideoProto.FrameType;
import com.example.tutorial.VideoProto.FrameVideoType;
import com.example.tutorial.VideoProto.MediaControl;
import com.example.tutorial.VideoProto.NetworkType;
import com.example.tutorial.VideoProto.RoomType;
import com.example.tutorial.VideoProto.VideoDescript;
import com.google.protobuf.ByteString;

public class ApiUtils {

    /**
     * Written as the client version into the head of every message built here.
     */
    private static final int VERSION = 10;

    /**
     * Written as the auth key into the head of every message built here.
     */
    private static final String AUTHKEY = "1234";

    public static Context mContext;

    //LoginVideoRoomRequest
    public static void loginVideoRoom(int mAppID, int mUserID, int mHeight, int mWidth, int mRoomID, int mRoomType,
                                      int mNetwork, boolean isOpenAudio, boolean isOpenVideo) {
        // Sends the room login over ClientVedio's stream. The integer room and network codes and
        // the two media flags are first mapped to protocol enums. The user id goes only in the
        // head, while app id, room id, size, room type, network and flags go in the body.
        VideoProto.MessageHead.Builder mMessageHead = VideoProto.MessageHead.newBuilder();
        mMessageHead.setClientVersion(VERSION);
        mMessageHead.setUserId(mUserID);
        mMessageHead.setAuthKey(AUTHKEY);
        mMessageHead.setMessageBodyName("LoginVideoRoomRequest");

        // Default for any mRoomType outside 1 to 4, so case 1 and an unknown code such as 0 give
        // the same room type.
        RoomType mRoomType1 = RoomType.S_AUDIO_N_VIDEO_ROOM;

        switch (mRoomType) {
            case 1:
                mRoomType1 = RoomType.S_AUDIO_N_VIDEO_ROOM;
                break;
            case 2:
                mRoomType1 = RoomType.S_AUDIO_M_VIDEO_ROOM;
                break;
            case 3:
                mRoomType1 = RoomType.M_AUDIO_N_VIDEO_ROOM;
                break;
            case 4:
                mRoomType1 = RoomType.M_AUDIO_M_VIDEO_ROOM;
                break;
        }
        // Stays 2G for any mNetwork outside 2 to 6, for example 0 or 7.
        NetworkType mNetworkType1 = NetworkType.NETWORK_TYPE_2G;
        switch (mNetwork) {
            case 2:
                mNetworkType1 = NetworkType.NETWORK_TYPE_2G;
                break;
            case 3:
                mNetworkType1 = NetworkType.NETWORK_TYPE_3G;
                break;
            case 4:
                mNetworkType1 = NetworkType.NETWORK_TYPE_4G;
                break;
            case 5:
                mNetworkType1 = NetworkType.NETWORK_TYPE_5G;
                break;
            case 6:
                mNetworkType1 = NetworkType.NETWORK_TYPE_WIFI;
                break;
        }
        // Each flag picks the open or shutdown value of its own medium, and both travel in the
        // same request.
        MediaControl audio = isOpenAudio ? MediaControl.OPEN_AUDIO : MediaControl.SHUTDOWN_AUDIO;
        MediaControl video = isOpenVideo ? MediaControl.OPEN_VIDEO : MediaControl.SHUTDOWN_VIDEO;

        VideoProto.LoginVideoRoomRequest.Builder mLoginVideoRoomRequest = VideoProto.LoginVideoRoomRequest.newBuilder().setHeight(mHeight).setWidth(mWidth)
                .setRoomId(mRoomID).setRoomType(mRoomType1).setAppId(mAppID).setNetworkType(mNetworkType1).setAudioControl(audio)
                .setVideoControl(video);
        VideoProto.LoginVideoRoomRequest mRequest = mLoginVideoRoomRequest.build();
        // Text form of the body, used only in the log line below.
        String jstr = mRequest.toString();

        VideoProto.VideoMessage.Builder mVideoMessage = VideoProto.VideoMessage.newBuilder();
        // The body is stored as serialized bytes; it is the head's messageBodyName that tells
        // which request type those bytes hold.
        mVideoMessage.setMessageBody(mRequest.toByteString());
        mVideoMessage.setMessageHead(mMessageHead);
        VideoProto.VideoMessage mRMessage = mVideoMessage.build();
        try {
            // Prefix value is message length plus 4, so it counts the prefix itself: a 96-byte
            // message gives 100, and VideoUDP.CheckVideoData subtracts the 4 again on receipt.
            byte[] headByte = ProtoBufParser.intToBytes2(mRMessage.toByteArray().length + 4);
            ProtoBufParser.bytesToInt(headByte, 0);

            // Frame layout: prefix bytes first, then the serialized message.
            byte[] data = new byte[mRMessage.toByteArray().length + headByte.length];

            System.arraycopy(headByte, 0, data, 0, headByte.length);
            System.arraycopy(mRMessage.toByteArray(), 0, data, headByte.length, mRMessage.toByteArray().length);
            LogUtils.d("ClientVedio", "LoginVideoRoomRequest:head " + mMessageHead.toString() + ";body" + jstr);

            // Any exception from framing or writing is caught below and only logged, so the caller
            // gets no failure signal.
            ClientVedio.getInstance().writeData2Stream(data);

        } catch (Exception e) {

            LogUtils.e("ClientVedio", String.valueOf(e.getMessage()));
        }

    }

    //PublishAudioRequest
    public static void SendAudioData(byte[] data, long time) {
        // Wraps one chunk of audio data in a PublishAudioRequest stamped with time and queues the
        // framed bytes on AudioUDP.mSendBuf. The user id comes from CacheRef, not from a
        // parameter.
        VideoProto.MessageHead.Builder mMessageHead = VideoProto.MessageHead.newBuilder();
        mMessageHead.setClientVersion(VERSION);
        mMessageHead.setUserId(CacheRef.getInstance().getUserID());
        mMessageHead.setAuthKey(AUTHKEY);
        mMessageHead.setMessageBodyName("PublishAudioRequest");

        AudioDescript.Builder mAudioDescript = AudioDescript.newBuilder();
        mAudioDescript.setTimeStamp(time);

        // ByteString.copyFrom copies data, so the caller may reuse its buffer once this returns.
        VideoProto.PublishAudioRequest.Builder mPublishAudioRequest = VideoProto.PublishAudioRequest.newBuilder()
                .setAudioDescript(mAudioDescript.build()).setAudioData(ByteString.copyFrom(data));

        VideoProto.PublishAudioRequest mRequest = mPublishAudioRequest.build();

        VideoProto.VideoMessage.Builder mVideoMessage = VideoProto.VideoMessage.newBuilder();
        mVideoMessage.setMessageBody(mRequest.toByteString());
        mVideoMessage.setMessageHead(mMessageHead);
        VideoProto.VideoMessage mRMessage = mVideoMessage.build();

        try {
            byte[] headByte = ProtoBufParser.intToBytes2(mRMessage.toByteArray().length + 4);
            // Read back only for the log, so the logged DataLen includes the 4 prefix bytes.
            int packLen = ProtoBufParser.bytesToInt(headByte, 0);

            byte[] data1 = new byte[mRMessage.toByteArray().length + headByte.length];
            System.arraycopy(headByte, 0, data1, 0, headByte.length);
            System.arraycopy(mRMessage.toByteArray(), 0, data1, headByte.length, mRMessage.toByteArray().length);

            LogUtils.d("SendAudioData", "PublishAudioRequest:head " + mMessageHead.toString() + ";body DataLen = " + packLen);

            // When 50 or more frames are waiting, the whole backlog is dropped before adding, so
            // queued audio cannot pile up behind a slow sender.
            if (AudioUDP.mSendBuf.size() >= 50) {
                AudioUDP.mSendBuf.clear();
            }
            LogUtils.f("AudioData", "audio len = " + data1.length);
            AudioUDP.mSendBuf.add(data1);

        } catch (Exception e) {

            LogUtils.e("SendAudio", String.valueOf(e.getMessage()));
        }

    }

    //PublishVideoRequest
    public static void SendVideoData(byte[] data, int FrameVideoCount, int FrameVideoIndex, long time, int type, int high,
                                     int frameValue) {
        // Wraps video data and its frame description in a PublishVideoRequest and queues the
        // framed bytes on VideoUDP.mSendBuf. VideoUDP's sender thread then sends them by datagram.
        // As with audio, the user id comes from CacheRef.
        VideoProto.MessageHead.Builder mMessageHead = VideoProto.MessageHead.newBuilder();
        mMessageHead.setClientVersion(VERSION);
        mMessageHead.setUserId(CacheRef.getInstance().getUserID());
        mMessageHead.setAuthKey(AUTHKEY);
        mMessageHead.setMessageBodyName("PublishVideoRequest");

        FrameType mFrameType = FrameType.FRAME_I;
        switch (type) {
            case 0:
                mFrameType = FrameType.FRAME_P;
                break;
            case 1:
                mFrameType = FrameType.FRAME_I;
                break;
        }
        // high 1 selects FRAME_320; 0 and any other value give FRAME_192.
        FrameVideoType mFrameVideoType1 = FrameVideoType.FRAME_192;

        switch (high) {
            case 0:
                mFrameVideoType1 = FrameVideoType.FRAME_192;
                break;
            case 1:
                mFrameVideoType1 = FrameVideoType.FRAME_320;
                break;
        }
        // frameValue, FrameVideoCount, FrameVideoIndex and time are passed through unmapped.
        VideoDescript.Builder mVideoDescript = VideoDescript.newBuilder().setFrameType(mFrameType).setFrameVideoType(mFrameVideoType1)
                .setFrameVideoValue(frameValue).setFrameVideoCount(FrameVideoCount).setFrameVideoIndex(FrameVideoIndex).setTimeStamp(time);

        VideoProto.PublishVideoRequest.Builder mPublishVideoRequest = VideoProto.PublishVideoRequest.newBuilder().setVideoDescript(mVideoDescript.build())
                .setVideoData(ByteString.copyFrom(data));

        VideoProto.PublishVideoRequest mRequest = mPublishVideoRequest.build();

        VideoProto.VideoMessage.Builder mVideoMessage = VideoProto.VideoMessage.newBuilder();
        mVideoMessage.setMessageBody(mRequest.toByteString());
        mVideoMessage.setMessageHead(mMessageHead);
        VideoProto.VideoMessage mRMessage = mVideoMessage.build();

        try {
            byte[] headByte = ProtoBufParser.intToBytes2(mRMessage.toByteArray().length + 4);
            // Read back for the two log lines, so the logged length includes the 4 prefix bytes.
            int packLen = ProtoBufParser.bytesToInt(headByte, 0);

            byte[] data1 = new byte[mRMessage.toByteArray().length + headByte.length];
            System.arraycopy(headByte, 0, data1, 0, headByte.length);
            System.arraycopy(mRMessage.toByteArray(), 0, data1, headByte.length, mRMessage.toByteArray().length);

            LogUtils.d("SendVideoData", "PublishVideoRequest:head " + mMessageHead.toString() + ";body DataLen = " + packLen);

            // At 50 or more queued frames the backlog is cleared first. Since VideoUDP.mSendBuf
            // holds 200, the add then has room unless other threads fill the queue in between. A
            // full queue would make add throw IllegalStateException, which is caught below and
            // logged.
            if (VideoUDP.mSendBuf.size() >= 50) {
                VideoUDP.mSendBuf.clear();
            }
            VideoUDP.mSendBuf.add(data1);

            LogUtils.e("SendVideo", "encoder length====" + packLen);

        } catch (Exception e) {

            LogUtils.e("SendVideo", String.valueOf(e.getMessage()));
        }

    }

    //掉线后重新建立控制连接
    public static synchronized void reconnectControlConnection() {
        // Static synchronized, so concurrent callers run one at a time, each first sleeping 2
        // seconds while it holds the class lock.
        try {
            Thread.sleep(2000);

            LogUtils.f("LanveriaReceiver", " Socket 掉线了，重新连接");
            // With no LanveriaVoice instance or activity, the network check is skipped and the
            // reconnect still goes ahead.
            if (LanveriaVoice.getInstance() == null || LanveriaVoice.getInstance().mActivity == null) {
            } else {
                NetUtils netUtils = new NetUtils(LanveriaVoice.getInstance().mActivity);
                // With no network the method returns without touching the connection or the
                // reconnect flag.
                if (!netUtils.isNetWork()) {
                    LogUtils.f("LanveriaReceiver", "网络没有连接好");
                    return;
                }
            }
            // The flag is set before reconnecting and this method never clears it, so while it
            // stays true any later call only logs.
            if (!Constants.isOnRecontentAccess) {
                Constants.isOnRecontentAccess = true;
                LogUtils.f("LanveriaReceiver", " Socket 掉线了，我在 重连");
                // The old connection is released before connectAsyn opens a new one to the cached
                // IP and port with a fresh AudioRoomListener.
                ClientVedio.getInstance().release();
                ClientVedio.getInstance().connectAsyn(0, CacheRef.getInstance().mIP, CacheRef.getInstance().mPort, new AudioRoomListener());
            } else {
                LogUtils.f("LanveriaReceiver", " 我在 重连 稍后。。。");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.f("LanveriaReceiver", "reconnect terminal socket failed " + e.getMessage());
        }
    }

    /**
     * Sends an AudioCtrolRequest over ClientVedio's stream: canAudio true asks for AUDIO_SPEAK,
     * false for AUDIO_SILENCE.
     */
    public static void requestAudioControl(int m_UserID, boolean canAudio) {
        VideoProto.MessageHead.Builder mMessageHead = VideoProto.MessageHead.newBuilder();
        mMessageHead.setClientVersion(VERSION);
        mMessageHead.setUserId(m_UserID);
        mMessageHead.setAuthKey(AUTHKEY);
        mMessageHead.setMessageBodyName("AudioCtrolRequest");
        AudioCtrol mControl = AudioCtrol.AUDIO_SILENCE;
        mControl = canAudio ? AudioCtrol.AUDIO_SPEAK : AudioCtrol.AUDIO_SILENCE;

        VideoProto.AudioCtrolRequest.Builder mAudioCtrolRequest = VideoProto.AudioCtrolRequest.newBuilder().setAudioControl(mControl);
        VideoProto.AudioCtrolRequest mRequest = mAudioCtrolRequest.build();
        String jstr = mRequest.toString();

        VideoProto.VideoMessage.Builder mVideoMessage = VideoProto.VideoMessage.newBuilder();
        mVideoMessage.setMessageBody(mRequest.toByteString());
        mVideoMessage.setMessageHead(mMessageHead);
        VideoProto.VideoMessage mRMessage = mVideoMessage.build();
        try {
            // Same framing as the other requests: prefix value is message length plus 4.
            byte[] headByte = ProtoBufParser.intToBytes2(mRMessage.toByteArray().length + 4);
            ProtoBufParser.bytesToInt(headByte, 0);

            byte[] data1 = new byte[mRMessage.toByteArray().length + headByte.length];

            System.arraycopy(headByte, 0, data1, 0, headByte.length);
            System.arraycopy(mRMessage.toByteArray(), 0, data1, headByte.length, mRMessage.toByteArray().length);
            LogUtils.d("AudioCtrol", "requestAudioControl: " + mMessageHead.toString() + ";body" + jstr);

            // Failures in framing or writing are only logged below.
            ClientVedio.getInstance().writeData2Stream(data1);

        } catch (Exception e) {

            LogUtils.e("AudioCtrol", String.valueOf(e.getMessage()));
        }

    }

    ///////////////////////////////// 同上麦Api /////////////////////////////////
    //UpMicRequest
    public static void applyMicroPhone() {
    }

    /**
     * userId is written both in the message head and in PlayerInfo.
     */
    public static void applyMicroPhone(int userId, int mSeatID, String playerName) {
        // Asks for the microphone on seat mSeatID by sending an UpMicRequest over ClientVedio's
        // stream; playerName travels as the PlayerInfo user name.
        VideoProto.MessageHead.Builder mMessageHead = VideoProto.MessageHead.newBuilder();
        mMessageHead.setClientVersion(VERSION);
        mMessageHead.setUserId(userId);
        mMessageHead.setAuthKey(AUTHKEY);
        mMessageHead.setMessageBodyName("UpMicRequest");

        VideoProto.PlayerInfo.Builder mPlayerInfo = VideoProto.PlayerInfo.newBuilder().setUserId(userId).setSeatId(mSeatID).setUserName(playerName);

        VideoProto.UpMicRequest.Builder mUpMicRequest = VideoProto.UpMicRequest.newBuilder().setPlayerInfo(mPlayerInfo.build());
        VideoProto.UpMicRequest mRequest = mUpMicRequest.build();
        String jstr = mRequest.toString();

        VideoProto.VideoMessage.Builder mVideoMessage = VideoProto.VideoMessage.newBuilder();
        mVideoMessage.setMessageBody(mRequest.toByteString());
        mVideoMessage.setMessageHead(mMessageHead);
        VideoProto.VideoMessage mRMessage = mVideoMessage.build();
        try {
            // Prefix counts itself, as in loginVideoRoom.
            byte[] headByte = ProtoBufParser.intToBytes2(mRMessage.toByteArray().length + 4);
            ProtoBufParser.bytesToInt(headByte, 0);

            byte[] data1 = new byte[mRMessage.toByteArray().length + headByte.length];

            System.arraycopy(headByte, 0, data1, 0, headByte.length);
            System.arraycopy(mRMessage.toByteArray(), 0, data1, headByte.length, mRMessage.toByteArray().length);
            LogUtils.d("ClientVedio", "UpMicRequest " + mMessageHead.toString() + ";body" + jstr);

            ClientVedio.getInstance().writeData2Stream(data1);

        } catch (Exception e) {

            LogUtils.e("ClientVedio", String.valueOf(e.getMessage()));
        }

    }

    //DownMicRequest
    public static void abandonMicroPhone(int m_UserID, int m_seatID, String playerName) {
        // Releases the microphone with a DownMicRequest, built and framed exactly like
        // applyMicroPhone with the same three PlayerInfo fields.
        VideoProto.MessageHead.Builder mMessageHead = VideoProto.MessageHead.newBuilder();
        mMessageHead.setClientVersion(VERSION);
        mMessageHead.setUserId(m_UserID);
        mMessageHead.setAuthKey(AUTHKEY);
        mMessageHead.setMessageBodyName("DownMicRequest");

        VideoProto.PlayerInfo.Builder mPlayerInfo = VideoProto.PlayerInfo.newBuilder().setUserId(m_UserID).setSeatId(m_seatID).setUserName(playerName);

        VideoProto.DownMicRequest.Builder mDownMicRequest = VideoProto.DownMicRequest.newBuilder().setPlayerInfo(mPlayerInfo.build());
        VideoProto.DownMicRequest mRequest = mDownMicRequest.build();
        String jstr = mRequest.toString();

        VideoProto.VideoMessage.Builder mVideoMessage = VideoProto.VideoMessage.newBuilder();
        mVideoMessage.setMessageBody(mRequest.toByteString());
        mVideoMessage.setMessageHead(mMessageHead);
        VideoProto.VideoMessage mRMessage = mVideoMessage.build();
        try {
            byte[] headByte = ProtoBufParser.intToBytes2(mRMessage.toByteArray().length + 4);
            ProtoBufParser.bytesToInt(headByte, 0);

            byte[] data1 = new byte[mRMessage.toByteArray().length + headByte.length];

            System.arraycopy(headByte, 0, data1, 0, headByte.length);
            System.arraycopy(mRMessage.toByteArray(), 0, data1, headByte.length, mRMessage.toByteArray().length);
            LogUtils.d("ClientVedio", "DownMicRequest " + mMessageHead.toString() + ";body" + jstr);

            ClientVedio.getInstance().writeData2Stream(data1);

        } catch (Exception e) {

            LogUtils.e("ClientVedio", String.valueOf(e.getMessage()));
        }

    }

    //MediaControlRequest
    public static void switchAudioVideo(int m_UserID, int switchType) {
        // Sends one MediaControlRequest that toggles a single medium: 1 opens audio, 2 shuts it, 3
        // opens video, 4 shuts it.
        VideoProto.MessageHead.Builder mMessageHead = VideoProto.MessageHead.newBuilder();
        mMessageHead.setClientVersion(VERSION);
        mMessageHead.setUserId(m_UserID);
        mMessageHead.setAuthKey(AUTHKEY);
        mMessageHead.setMessageBodyName("MediaControlRequest");

        // Any switchType outside 1 to 4 falls back to OPEN_AUDIO, so for example 0 opens audio.
        MediaControl control = MediaControl.OPEN_AUDIO;
        switch (switchType) {
            case 1:
                control = MediaControl.OPEN_AUDIO;
                break;
            case 2:
                control = MediaControl.SHUTDOWN_AUDIO;
                break;
            case 3:
                control = MediaControl.OPEN_VIDEO;
                break;
            case 4:
                control = MediaControl.SHUTDOWN_VIDEO;
                break;
        }

        VideoProto.MediaControlRequest.Builder mMediaControlRequest = VideoProto.MediaControlRequest.newBuilder().setMediaControl(control);
        VideoProto.MediaControlRequest mRequest = mMediaControlRequest.build();

        VideoProto.VideoMessage.Builder mVideoMessage = VideoProto.VideoMessage.newBuilder();
        mVideoMessage.setMessageBody(mRequest.toByteString());
        mVideoMessage.setMessageHead(mMessageHead);
        VideoProto.VideoMessage mRMessage = mVideoMessage.build();
        try {
            byte[] headByte = ProtoBufParser.intToBytes2(mRMessage.toByteArray().length + 4);
            ProtoBufParser.bytesToInt(headByte, 0);

            byte[] data1 = new byte[mRMessage.toByteArray().length + headByte.length];

            System.arraycopy(headByte, 0, data1, 0, headByte.length);
            System.arraycopy(mRMessage.toByteArray(), 0, data1, headByte.length, mRMessage.toByteArray().length);

            // Nothing is logged on success here, unlike the other stream requests; failures are
            // still logged below.
            ClientVedio.getInstance().writeData2Stream(data1);

        } catch (Exception e) {

            LogUtils.e("ClientVedio", String.valueOf(e.getMessage()));
        }

    }

}
