/*
 * Wraps one org.xiph.speex encoder and one decoder. init() has to run before any other method, and
 * after close() both fields are null until init() runs again.
 */
package lanveria.speex;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * 窄带 Speex（8000 Hz，单声道，每帧 160 个采样），用纯 Java 的 org.xiph.speex 编解码。
 */
public class Speex {

    private static final int NARROWBAND = 0;
    private static final int SAMPLE_RATE = 8000;

    private SpeexEncoder encoder;
    private SpeexDecoder decoder;

    public void init() {
        encoder = new SpeexEncoder();
        decoder = new SpeexDecoder();
        decoder.init(NARROWBAND, SAMPLE_RATE, 1, true);
        // open() re-initialises only the encoder, so the quality can be changed without resetting
        // the decoder.
        open(4);
    }

    /**
     * quality 0..10，4 约 8 kbps（每帧 20 字节）。
     */
    public int open(int quality) {
        // Turns the encoder's boolean result into 0 on success and -1 on failure.
        return encoder.init(NARROWBAND, quality, SAMPLE_RATE, 1) ? 0 : -1;
    }

    public int getFrameSize() {
        return encoder.getFrameSize();
    }

    /**
     * 编码 audio_in 从 offset 起的 size 个采样（须为一帧），返回写入 en_data 的字节数。
     */
    public int encode(short[] audio_in, int offset, byte[] en_data, int size) {
        encoder.processData(audio_in, offset, size);
        return encoder.getProcessedData(en_data, 0);
    }

    /**
     * 解码一帧，返回写入 audio_out 的采样数；数据损坏时返回 0。
     */
    public int decode(byte[] en_data, short[] audio_out, int audio_out_size) {
        try {
            decoder.processData(en_data, 0, en_data.length);
        } catch (java.io.StreamCorruptedException e) {
            return 0;
        }
        // The reported sample count is capped at audio_out_size; for example, 160 decoded samples
        // with audio_out_size 100 returns 100.
        return Math.min(decoder.getProcessedData(audio_out, 0), audio_out_size);
    }

    public void close() {
        encoder = null;
        decoder = null;
    }
}
