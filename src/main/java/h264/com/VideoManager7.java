/*
 * Repeated start() calls keep the first decoder. Every method holds the class lock, and once
 * release() has run, the next start() builds a fresh manager and decoder.
 */
package h264.com;

/**
 * 第 7 路远端视频：start() 建立 AVDecoder7Service，release() 释放它。
 */
public class VideoManager7 {

    private static VideoManager7 mInstance;

    private AVDecoder7Service mDecoder;

    public static synchronized void start() {
        if (mInstance == null) {
            mInstance = new VideoManager7();
            mInstance.mDecoder = new AVDecoder7Service();
        }
    }

    /**
     * 未启动或已释放时为 null。
     */
    public static synchronized VideoManager7 getInstance() {
        return mInstance;
    }

    public void release() {
        synchronized (VideoManager7.class) {
            mDecoder.release();
            // Releasing an instance that has already been replaced leaves the current one
            // registered.
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
