/*
 * Captures front-camera preview, encodes it to H.264 and sends it in chunks. Surface creation
 * opens the camera at the chosen size in NV21 and starts a MediaCodec encoder with matching size,
 * bitrate and a one-second key-frame interval. It then registers this view as the preview
 * callback. Each preview frame is converted to NV12 and fed to the encoder, and every finished
 * output is split into parts of at most 8000 bytes that share a timestamp. Surface destruction, or
 * a failed start, stops the preview and releases both camera and encoder.
 */
package com.lanveria.videodemo.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 本地视频预览：显示摄像头画面，每帧用 MediaCodec 编成 H.264，经 ApiUtils.SendVideoData 发出。
 * frameType 0 为 352x288，其他为 320x240；frameValue 为帧率。
 */
public class LocalVideoView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "LocalVideoView";
    private static final String MIME = "video/avc";
    // 一个 UDP 包里的视频数据上限，接收端缓冲为 10240 字节
    private static final int MAX_PACKET = 8000;

    private final int mFrameType;
    private final int mFrameValue;
    private final int mWidth;
    private final int mHeight;
    private Camera mCamera;
    private MediaCodec mEncoder;
    private byte[] mConfig;
    private byte[] mYuv;

    public LocalVideoView(Context context, int frameType, int frameValue) {
        super(context);
        mFrameType = frameType;
        // Zero or negative rates fall back to 15 fps.
        mFrameValue = frameValue > 0 ? frameValue : 15;
        // Any frameType other than 0 selects 320x240; for example, 2 gives 320x240.
        mWidth = frameType == 0 ? 352 : 320;
        mHeight = frameType == 0 ? 288 : 240;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = openFrontCamera();
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(mWidth, mHeight);
            params.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(params);
            mCamera.setPreviewDisplay(holder);

            MediaFormat format = MediaFormat.createVideoFormat(MIME, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Three bits per pixel per second: 352x288 gives 304128 bps and 320x240 gives 230400
            // bps.
            format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 3);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameValue);
            // A key frame, with SPS/PPS prepended in encode, comes about once per second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mEncoder = MediaCodec.createEncoderByType(MIME);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();

            // Set only after the encoder has started, so preview frames arrive only once encoding
            // is possible.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            LogUtils.e(TAG, "camera/encoder start failed " + e);
            // stop copes with a partial start, where the camera or the encoder may still be null.
            stop();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving after stop see a null encoder and are ignored.
        if (mEncoder == null || data == null) {
            return;
        }
        try {
            encode(data);
        } catch (Exception e) {
            LogUtils.e(TAG, "encode failed " + e);
        }
    }

    private Camera openFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return Camera.open(i);
            }
        }
        // Camera.open() with no index opens the first back-facing camera and returns null if there
        // is none. That null makes the setup above throw, which is caught and triggers stop.
        return Camera.open();
    }

    private void encode(byte[] nv21) {
        int ySize = mWidth * mHeight;
        // For 320x240, ySize is 76800 and len is 115200 (Y plus half-size chroma); a shorter
        // buffer is cut to what arrived.
        int len = Math.min(nv21.length, ySize * 3 / 2);
        if (mYuv == null || mYuv.length != len) {
            mYuv = new byte[len];
        }
        // NV21（VU 交错）转 NV12（UV 交错），编码器输入为 YUV420SemiPlanar
        System.arraycopy(nv21, 0, mYuv, 0, Math.min(ySize, len));
        // Swaps each chroma pair, so V,U at ySize and ySize+1 become U,V; the i + 1 < len bound
        // skips an odd trailing byte.
        for (int i = ySize; i + 1 < len; i += 2) {
            mYuv[i] = nv21[i + 1];
            mYuv[i + 1] = nv21[i];
        }
        // Waits up to 10 ms for an input buffer. If none is free, this frame is skipped, but
        // outputs that are already ready are still drained.
        int in = mEncoder.dequeueInputBuffer(10000);
        if (in >= 0) {
            ByteBuffer buffer = mEncoder.getInputBuffer(in);
            buffer.clear();
            // Clamped to the buffer's capacity so put cannot overflow.
            int n = Math.min(len, buffer.remaining());
            buffer.put(mYuv, 0, n);
            // Presentation time in microseconds, taken from nanoTime.
            mEncoder.queueInputBuffer(in, 0, n, System.nanoTime() / 1000, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A zero timeout drains only outputs that are ready; any negative code, such as try-again
        // or format-changed, ends the loop.
        int out = mEncoder.dequeueOutputBuffer(info, 0);
        while (out >= 0) {
            ByteBuffer buffer = mEncoder.getOutputBuffer(out);
            byte[] frame = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(frame, 0, info.size);
            // Released right after copying so the codec can reuse the buffer.
            mEncoder.releaseOutputBuffer(out, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // SPS/PPS，放在每个关键帧前
                mConfig = frame;
            } else if (frame.length > 0) {
                boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                send(key && mConfig != null ? ByteUtils.append(mConfig, frame) : frame, key);
            }
            out = mEncoder.dequeueOutputBuffer(info, 0);
        }
    }

    private void send(byte[] frame, boolean key) {
        long time = System.currentTimeMillis();
        // Ceiling division: a 20000-byte frame gives a count of 3, with parts of 8000, 8000 and
        // 4000 bytes.
        int count = (frame.length + MAX_PACKET - 1) / MAX_PACKET;
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(frame, i * MAX_PACKET, Math.min(frame.length, (i + 1) * MAX_PACKET));
            // Every part carries the same count, time and key flag, plus its own index; the type
            // argument is 0 for 352x288 and 1 otherwise.
            ApiUtils.SendVideoData(part, count, i, time, key ? 1 : 0, mFrameType == 0 ? 0 : 1, mFrameValue);
        }
    }

    private void stop() {
        if (mCamera != null) {
            // The callback is removed first so no frame reaches a codec that is being torn down.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                LogUtils.e(TAG, "encoder stop " + e);
            }
            mEncoder.release();
            mEncoder = null;
        }
    }
}
