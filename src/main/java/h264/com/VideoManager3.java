/*
 * Repeated start() calls keep the first decoder. Every method holds the class lock, and once
 * release() has run, the next start() builds a fresh manager and decoder.
 */
package h264.com;

/**
 * 第 3 路远端视频：start() 建立 AVDecoder3Service，release() 释放它。
 */
public class VideoManager3 {

    private static VideoManager3 mInstance;

    private AVDecoder3Service mDecoder;

    public static synchronized void start() {
        if (mInstance == null) {
            mInstance = new VideoManager3();
            mInstance.mDecoder = new AVDecoder3Service();
        }
    }

    /**
     * 未启动或已释放时为 null。
     */
    public static synchronized VideoManager3 getInstance() {
        return mInstance;
    }

    public void release() {
        synchronized (VideoManager3.class) {
            mDecoder.release();
            // Releasing an instance that has already been replaced leaves the current one
            // registered.
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
