/*
 * Holds per-login connection state in a lazily created singleton: the control server address, user
 * id, room type, both UDP ports, and frame settings for up to seven remote video slots. Only
 * getInstance and release take the class lock. release just drops the reference, so holders of the
 * old object still see old values, while getInstance builds a new one with zero ports and a null
 * room type.
 */
package com.lanveria.videodemo.utils;

import com.example.tutorial.VideoProto;

/**
 * 一次登录的缓存：服务器地址、用户、房间类型、UDP 端口，以及每路远端视频（1..7）的帧参数。
 * release() 之后 getInstance() 重新开始。
 */
public class CacheRef {

    private static CacheRef mInstance;

    // 分发服务器返回的控制通道地址
    public String mIP;
    public int mPort;

    private int mUserID;
    private VideoProto.RoomType mRoomType;
    private int mAudioProt;
    private int mVideoProt;

    // 远端视频第 N 路：帧类型（1 = 320x240，0 = 352x288）、帧率、方向
    public int mFrameType1, mFrameType2, mFrameType3, mFrameType4, mFrameType5, mFrameType6, mFrameType7;
    public int mFrameValue1, mFrameValue2, mFrameValue3, mFrameValue4, mFrameValue5, mFrameValue6, mFrameValue7;
    public int mFrameOri1, mFrameOri2, mFrameOri3, mFrameOri4, mFrameOri5, mFrameOri6, mFrameOri7;

    public static synchronized CacheRef getInstance() {
        if (mInstance == null) {
            mInstance = new CacheRef();
        }
        return mInstance;
    }

    public static synchronized void release() {
        // The old object's fields are left as they were.
        mInstance = null;
    }

    public int getUserID() {
        return mUserID;
    }

    public void setUserID(int userID) {
        mUserID = userID;
    }

    public VideoProto.RoomType getRoomType() {
        return mRoomType;
    }

    public void setRoomType(VideoProto.RoomType roomType) {
        mRoomType = roomType;
    }

    public int getAudioProt() {
        return mAudioProt;
    }

    public void setAudioProt(int port) {
        mAudioProt = port;
    }

    public int getVideoProt() {
        return mVideoProt;
    }

    public void setVideoProt(int port) {
        mVideoProt = port;
    }

    /**
     * 第 slot 路远端视频的帧类型、帧率和方向（RecvVedioManager 分配新用户时写入）。
     */
    public void setFrame(int slot, int type, int value, int ori) {
        // Slots outside 1..7 are ignored. For example, setFrame(3, 1, 15, 0) fills only
        // mFrameType3, mFrameValue3 and mFrameOri3.
        switch (slot) {
            case 1: mFrameType1 = type; mFrameValue1 = value; mFrameOri1 = ori; break;
            case 2: mFrameType2 = type; mFrameValue2 = value; mFrameOri2 = ori; break;
            case 3: mFrameType3 = type; mFrameValue3 = value; mFrameOri3 = ori; break;
            case 4: mFrameType4 = type; mFrameValue4 = value; mFrameOri4 = ori; break;
            case 5: mFrameType5 = type; mFrameValue5 = value; mFrameOri5 = ori; break;
            case 6: mFrameType6 = type; mFrameValue6 = value; mFrameOri6 = ori; break;
            case 7: mFrameType7 = type; mFrameValue7 = value; mFrameOri7 = ori; break;
        }
    }
}
