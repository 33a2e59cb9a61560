/*
 * Repeated start() calls keep the first decoder. Every method holds the class lock, and once
 * release() has run, the next start() builds a fresh manager and decoder.
 */
package h264.com;

/**
 * 第 4 路远端视频：start() 建立 AVDecoder4Service，release() 释放它。
 */
public class VideoManager4 {

    private static VideoManager4 mInstance;

    private AVDecoder4Service mDecoder;

    public static synchronized void start() {
        if (mInstance == null) {
            mInstance = new VideoManager4();
            mInstance.mDecoder = new AVDecoder4Service();
        }
    }

    /**
     * 未启动或已释放时为 null。
     */
    public static synchronized VideoManager4 getInstance() {
        return mInstance;
    }

    public void release() {
        synchronized (VideoManager4.class) {
            mDecoder.release();
            // Releasing an instance that has already been replaced leaves the current one
            // registered.
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
