/*
 * Keeps video beans in arrival order under one lock. push_back appends beans that carry data, and
 * get_first_data hands back a copy of the oldest bean and removes it from the list.
 */
package com.lanveria.videodemo.videobuffer;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.LogUtils;

import java.util.ArrayList;

/**
 * 远程主播视频数据环形缓冲数据对象
 *
 */

public class VedioRingQueue {
    private final String TAG = "VedioRingQueue";
    /**
     * Static, so every instance of this class locks on the same object and calls on different
     * queues wait for one another.
     */
    private static byte[] mSynlock = new byte[0];
    private ArrayList<VedioBean> m_ring;

    public VedioRingQueue() {
        m_ring = new ArrayList<>();
    }

    public void clear() {
        synchronized (mSynlock) {
            m_ring.clear();
        }
    }

    public int getSize() {
        synchronized (mSynlock) {
            return m_ring.size();
        }
    }

    /**
     * Returns null when the list is empty. Otherwise it builds a new bean from the head's fields
     * with its own copy of the message bytes, so the caller can change them without touching the
     * queued bean.
     */
    public VedioBean get_first_data() {
        synchronized (mSynlock) {
            VedioBean vedioBean = new VedioBean();
            if (m_ring == null || m_ring.size() == 0) {
                return null;
            }
            int length = m_ring.get(0).message.length;
            vedioBean.bShow = m_ring.get(0).bShow;
            vedioBean.timestamp = m_ring.get(0).timestamp;
            vedioBean.recording_uid = m_ring.get(0).recording_uid;
            byte[] copy = new byte[length];
            System.arraycopy(m_ring.get(0).message, 0, copy, 0, length);
            vedioBean.message = copy;
            // The head is removed only when its message has bytes, so a head with a zero-length
            // message would be returned again on every call.
            if (m_ring.get(0).message.length != 0) {
                m_ring.remove(0);
            }
            return vedioBean;
        }
    }

    public void push_back(VedioBean data) {
        synchronized (mSynlock) {
            // Null or zero-length messages are dropped without notice, and an accepted bean is
            // stored itself rather than copied.
            if (data.message != null && data.message.length > 0) {
                m_ring.add(data);
                LogUtils.d(TAG, "push_back size : " + m_ring.size());
            }
        }
    }
}
