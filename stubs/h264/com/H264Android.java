/* Stand-in for the native H.264 decoder and renderer (libH264Android, not rebuilt here): seven
 * decoder slots. Init sizes a slot and answers 1; each frame given to a slot is split into its NAL
 * units (Annex B start codes) and counted for that slot, the last NAL type kept; the surface set
 * for a slot is kept. No pixels are decoded or drawn. */
package h264.com;

import android.view.Surface;

public class H264Android {

    private static H264Android mInstance;

    // 下标 1..7 为第 1..7 路
    public final int[] width = new int[8];
    public final int[] height = new int[8];
    public final int[] frames = new int[8];
    public final int[] nalUnits = new int[8];
    public final int[] lastNalType = new int[8];
    public final Surface[] surfaces = new Surface[8];
    private final boolean[] open = new boolean[8];

    public static synchronized H264Android getInstance() {
        if (mInstance == null) {
            mInstance = new H264Android();
        }
        return mInstance;
    }

    public int InitDecoder(int width, int height) {
        return init(1, width, height);
    }

    public int DecoderNal(byte[] in, int insize, byte[] out, int outsize) {
        return decode(1, in, insize);
    }

    public int UninitDecoder() {
        return uninit(1);
    }

    public void setNativeSurface(Surface surface, int width, int height, int format) {
        surfaces[1] = surface;
    }

    public int InitDecoderExt(int width, int height) {
        return init(2, width, height);
    }

    public int DecoderNalExt(byte[] in, int insize, byte[] out, int outsize) {
        return decode(2, in, insize);
    }

    public int UninitDecoderExt() {
        return uninit(2);
    }

    public void setNativeSurfaceExt(Surface surface, int width, int height, int format) {
        surfaces[2] = surface;
    }

    public int InitDecoder3(int width, int height) {
        return init(3, width, height);
    }

    public int DecoderNal3(byte[] in, int insize, byte[] out, int outsize) {
        return decode(3, in, insize);
    }

    public int UninitDecoder3() {
        return uninit(3);
    }

    public void setNativeSurface3(Surface surface, int width, int height, int format) {
        surfaces[3] = surface;
    }

    public int InitDecoder4(int width, int height) {
        return init(4, width, height);
    }

    public int DecoderNal4(byte[] in, int insize, byte[] out, int outsize) {
        return decode(4, in, insize);
    }

    public int UninitDecoder4() {
        return uninit(4);
    }

    public void setNativeSurface4(Surface surface, int width, int height, int format) {
        surfaces[4] = surface;
    }

    public int InitDecoder5(int width, int height) {
        return init(5, width, height);
    }

    public int DecoderNal5(byte[] in, int insize, byte[] out, int outsize) {
        return decode(5, in, insize);
    }

    public int UninitDecoder5() {
        return uninit(5);
    }

    public void setNativeSurface5(Surface surface, int width, int height, int format) {
        surfaces[5] = surface;
    }

    public int InitDecoder6(int width, int height) {
        return init(6, width, height);
    }

    public int DecoderNal6(byte[] in, int insize, byte[] out, int outsize) {
        return decode(6, in, insize);
    }

    public int UninitDecoder6() {
        return uninit(6);
    }

    public void setNativeSurface6(Surface surface, int width, int height, int format) {
        surfaces[6] = surface;
    }

    public int InitDecoder7(int width, int height) {
        return init(7, width, height);
    }

    public int DecoderNal7(byte[] in, int insize, byte[] out, int outsize) {
        return decode(7, in, insize);
    }

    public int UninitDecoder7() {
        return uninit(7);
    }

    public void setNativeSurface7(Surface surface, int width, int height, int format) {
        surfaces[7] = surface;
    }

    private synchronized int init(int slot, int w, int h) {
        if (w <= 0 || h <= 0) {
            return 0;
        }
        width[slot] = w;
        height[slot] = h;
        open[slot] = true;
        return 1;
    }

    private synchronized int uninit(int slot) {
        open[slot] = false;
        return 1;
    }

    /**
     * 返回这一帧里的 NAL 单元数；该路未初始化或没有起始码时返回 -1。
     */
    private synchronized int decode(int slot, byte[] in, int size) {
        if (!open[slot] || in == null) {
            return -1;
        }
        int count = 0;
        size = Math.min(size, in.length);
        for (int i = 0; i + 3 < size; i++) {
            if (in[i] == 0 && in[i + 1] == 0 && (in[i + 2] == 1 || (in[i + 2] == 0 && in[i + 3] == 1))) {
                int start = in[i + 2] == 1 ? i + 3 : i + 4;
                if (start < size) {
                    lastNalType[slot] = in[start] & 0x1F;
                    count++;
                }
                i = start - 1;
            }
        }
        if (count == 0) {
            return -1;
        }
        frames[slot]++;
        nalUnits[slot] += count;
        return count;
    }
}
