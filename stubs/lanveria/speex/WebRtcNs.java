/* Stand-in for the native WebRTC noise suppressor (libwebrtc_ns, not rebuilt here): a plain
 * energy gate. It follows the noise floor of the 80-sample blocks it is given and attenuates
 * blocks that stay close to that floor; louder blocks pass unchanged. */
package lanveria.speex;

public class WebRtcNs {

    // 噪声底（每个采样的平均能量）
    private double mNoiseFloor = -1;

    public WebRtcNs(int sampleRate) {
    }

    /**
     * 对 in 降噪，结果写入 out（长度相同）。
     */
    public synchronized void echoNS(short[] in, short[] out) {
        double energy = 0;
        for (short s : in) {
            energy += (double) s * s;
        }
        energy /= Math.max(1, in.length);
        if (mNoiseFloor < 0 || energy < mNoiseFloor) {
            mNoiseFloor = energy;
        } else {
            // 噪声底缓慢上升，跟上变化的环境噪声
            mNoiseFloor += (energy - mNoiseFloor) * 0.01;
        }
        // 接近噪声底的块衰减到 1/8，明显高于噪声底（4 倍能量）的块保留
        boolean speech = energy > mNoiseFloor * 4 + 1;
        for (int i = 0; i < in.length && i < out.length; i++) {
            out[i] = speech ? in[i] : (short) (in[i] / 8);
        }
    }
}
