/*
 * Process-wide holder for up to 10 display items that are waiting to be shown. Producers block in
 * pushVedioData while it is full. Consumers call getVedioData, which does not wait and returns
 * null when nothing is queued.
 */
package com.lanveria.videodemo.videobuffer;

import com.lanveria.videodemo.bean.ShowBean;
import com.lanveria.videodemo.utils.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * 远程主播视频环形缓冲容器
 *
 */

public class VideoBuffer {

    public static VideoBuffer mInstance = null;
    //缓存待显示的视频数据
    public ArrayBlockingQueue<ShowBean> jetterBuffer = new ArrayBlockingQueue<ShowBean>(10);

    /**
     * Creates the instance lazily. Clean sets it back to null, so the next call builds a fresh
     * buffer, while older references still point at the emptied one.
     */
    public static VideoBuffer getInstance() {
        if (mInstance == null) {
            mInstance = new VideoBuffer();
        }
        return mInstance;
    }

    public void Clean() {
        mInstance = null;
        if (jetterBuffer != null && jetterBuffer.size() > 0) {
            jetterBuffer.clear();
        }
    }

    public int getVedioBufferSize() {
        if (jetterBuffer != null && jetterBuffer.size() > 0) {
            return jetterBuffer.size();
        } else {
            return 0;
        }
    }

    /**
     * The size check and the poll are separate steps, and poll itself also returns null when the
     * queue is empty.
     */
    public ShowBean getVedioData() {
        if (jetterBuffer != null && jetterBuffer.size() > 0) {
            return jetterBuffer.poll();
        }
        return null;
    }

    /**
     * put waits for free space. If the wait is interrupted, the item is dropped and the thread's
     * interrupt flag is set again so callers can still see it.
     */
    public void pushVedioData(ShowBean sb) {
        try {
            if (jetterBuffer != null) {
                jetterBuffer.put(sb);
            }
        } catch (Exception e) {
            LogUtils.e("Vedio Buffer", "InterruptedException e");
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
