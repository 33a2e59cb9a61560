/*
 * Repeated start() calls keep the first decoder. Every method holds the class lock, and once
 * release() has run, the next start() builds a fresh manager and decoder.
 */
package h264.com;

/**
 * 第 6 路远端视频：start() 建立 AVDecoder6Service，release() 释放它。
 */
public class VideoManager6 {

    private static VideoManager6 mInstance;

    private AVDecoder6Service mDecoder;

    public static synchronized void start() {
        if (mInstance == null) {
            mInstance = new VideoManager6();
            mInstance.mDecoder = new AVDecoder6Service();
        }
    }

    /**
     * 未启动或已释放时为 null。
     */
    public static synchronized VideoManager6 getInstance() {
        return mInstance;
    }

    public void release() {
        synchronized (VideoManager6.class) {
            mDecoder.release();
            // Releasing an instance that has already been replaced leaves the current one
            // registered.
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
