/*
 * Routes received remote video frames by user id to one of seven decoding slots. The first frame
 * from an unknown uid takes the next slot number. For that uid it stores the frame format in
 * CacheRef, starts that slot's VideoManager and sends the slot's message through LanveriaVoice's
 * handler; later frames reuse the mapping. A frame split over several packets is joined per uid,
 * and the whole frame then goes as a VedioBean into that slot decoder's ring queue. The instance
 * is a lazy singleton, and after release() the next getInstance() starts with empty maps.
 */
package com.lanveria.videodemo.videobuffer;

import com.example.tutorial.VideoProto;
import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import h264.com.AVDecoder1Service;
import h264.com.AVDecoder2Service;
import h264.com.AVDecoder3Service;
import h264.com.AVDecoder4Service;
import h264.com.AVDecoder5Service;
import h264.com.AVDecoder6Service;
import h264.com.AVDecoder7Service;
import h264.com.VideoManager1;
import h264.com.VideoManager2;
import h264.com.VideoManager3;
import h264.com.VideoManager4;
import h264.com.VideoManager5;
import h264.com.VideoManager6;
import h264.com.VideoManager7;

/**
 * 远端视频的分路：每个新用户占下一个空闲的第 1..7 路，启动该路的解码，并通知应用
 * 该路的消息（MainActivity 据此加 VideoView1）；之后该用户的每帧放进该路解码服务的队列。
 */
public class RecvVedioManager {

    private static final String TAG = "RecvVedioManager";
    // 第 1..7 路对应的应用消息
    private static final int[] SLOT_MESSAGES = {0, 8, 18, 22, 32, 36, 40, 50};

    private static RecvVedioManager mInstance;

    /**
     * Maps uid to slot number 1..7. Entries are only ever added, so size() + 1 is always the next
     * unused slot and size() stops at seven.
     */
    private final Map<Integer, Integer> mUserSlots = new HashMap<Integer, Integer>();
    /**
     * Holds partly assembled frames by uid. An entry lives from the first packet of a split frame
     * until its last packet has been appended.
     */
    private final Map<Integer, ByteArrayOutputStream> mPending = new HashMap<Integer, ByteArrayOutputStream>();
    private VideoRecvQueue mRecvQueue;

    public static synchronized RecvVedioManager getInstance() {
        if (mInstance == null) {
            mInstance = new RecvVedioManager();
        }
        return mInstance;
    }

    /**
     * 清空分路，停止通知队列；下次 getInstance() 重新开始。
     */
    public static void release() {
        RecvVedioManager old;
        synchronized (RecvVedioManager.class) {
            old = mInstance;
        }
        // destroy() runs outside the class lock; the singleton is cleared only after it returns.
        if (old != null && old.mRecvQueue != null) {
            old.mRecvQueue.destroy();
        }
        synchronized (RecvVedioManager.class) {
            mInstance = null;
        }
    }

    public VideoBuffer getVedioFrame() {
        return VideoBuffer.getInstance();
    }

    /**
     * 控制通道收到的视频通知队列。
     */
    public synchronized VideoRecvQueue getRecvQueue() {
        if (mRecvQueue == null) {
            mRecvQueue = new VideoRecvQueue(0, 50);
        }
        return mRecvQueue;
    }

    /**
     * Called once per received packet. It returns without queuing anything when all seven slots
     * belong to other users, or when the packet is not the last piece of a split frame.
     */
    public void onVideoFrame(int uid, VideoProto.PublishVideoRequest request) {
        VideoProto.VideoDescript descript = request.getVideoDescript();
        int slot;
        byte[] frame;
        synchronized (this) {
            Integer found = mUserSlots.get(uid);
            if (found == null) {
                // An eighth distinct uid is logged and its frames are dropped; users that already
                // have a slot keep it.
                if (mUserSlots.size() >= 7) {
                    LogUtils.e(TAG, "no free slot for " + uid);
                    return;
                }
                // For example, with two users already mapped, a third new uid gets slot 3.
                slot = mUserSlots.size() + 1;
                mUserSlots.put(uid, slot);
                // FRAME_320 maps to type 1 and every other frame type to 0; a frame value of zero
                // or below falls back to 15.
                int type = descript.getFrameVideoType() == VideoProto.FrameVideoType.FRAME_320 ? 1 : 0;
                int value = descript.getFrameVideoValue() > 0 ? descript.getFrameVideoValue() : 15;
                LanveriaVoice voice = LanveriaVoice.getInstance();
                // The orientation falls back to 0 when no LanveriaVoice instance exists.
                CacheRef.getInstance().setFrame(slot, type, value, voice != null ? voice.mOrientation : 0);
                startSlot(slot);
                if (voice != null && voice.mMessageHandler != null) {
                    // Slots start at 1, so SLOT_MESSAGES[0] is never sent.
                    voice.mMessageHandler.sendEmptyMessage(SLOT_MESSAGES[slot]);
                }
            } else {
                slot = found;
            }
            // 一帧可能分成 frame_video_count 个包，按 frame_video_index 依次拼接
            frame = request.getVideoData().toByteArray();
            if (descript.getFrameVideoCount() > 1) {
                ByteArrayOutputStream pending = mPending.get(uid);
                // A packet with index 0, or any packet that arrives with no buffer open, starts a
                // fresh buffer and discards anything collected before for this uid. With count 3,
                // indices 0 and 1 return early and index 2 emits the joined bytes.
                if (descript.getFrameVideoIndex() == 0 || pending == null) {
                    pending = new ByteArrayOutputStream();
                    mPending.put(uid, pending);
                }
                pending.write(frame, 0, frame.length);
                if (descript.getFrameVideoIndex() < descript.getFrameVideoCount() - 1) {
                    return;
                }
                frame = pending.toByteArray();
                mPending.remove(uid);
            }
        }
        // The bean is built and pushed after the lock is released, so push_back does not run while
        // this object is locked.
        VedioBean bean = new VedioBean();
        bean.message = frame;
        bean.timestamp = descript.getTimeStamp();
        bean.recording_uid = uid;
        bean.bShow = true;
        queueOf(slot).push_back(bean);
    }

    /**
     * Any value other than 1..6 starts the seventh manager; onVideoFrame only passes slots 1..7.
     */
    private static void startSlot(int slot) {
        switch (slot) {
            case 1: VideoManager1.start(); break;
            case 2: VideoManager2.start(); break;
            case 3: VideoManager3.start(); break;
            case 4: VideoManager4.start(); break;
            case 5: VideoManager5.start(); break;
            case 6: VideoManager6.start(); break;
            default: VideoManager7.start(); break;
        }
    }

    /**
     * Uses the same slot-to-class mapping as startSlot, with 7 as the default.
     */
    private static VedioRingQueue queueOf(int slot) {
        switch (slot) {
            case 1: return AVDecoder1Service.mRingQueue;
            case 2: return AVDecoder2Service.mRingQueue;
            case 3: return AVDecoder3Service.mRingQueue;
            case 4: return AVDecoder4Service.mRingQueue;
            case 5: return AVDecoder5Service.mRingQueue;
            case 6: return AVDecoder6Service.mRingQueue;
            default: return AVDecoder7Service.mRingQueue;
        }
    }
}
