/*
 * Creates and initializes a Speex codec on construction and forwards open, encode, decode,
 * frame-size and close calls to it.
 */
package lanveria.speex;

public class SpeexUtils {
	public Speex speex;
	protected final int speex_pt = 101;
	protected final int framesize = 160;
	protected final int DEFAULT_BITRATE = 64000;
	protected int codeccode;
	public SpeexUtils(int code) {
		codeccode = code;
		init();
	}
	public void close() {
		speex.close();
	}
	public int decode(byte[] en_data, short[] audio_out, int audio_out_size) {
		return speex.decode(en_data, audio_out, audio_out_size);
	}
	public int encode(short[] audio_in, int offset, byte[] en_data,
			int size) {
		return speex.encode(audio_in, offset, en_data, size);
	}
	public int getFrameSize() {
		return speex.getFrameSize();
	}
	public void init() {
		speex = new Speex();
		speex.init();
	}
	/**
	 * quality is passed straight to Speex.open, and its result is returned unchanged.
	 */
	public int open(int quality) {
		return speex.open(quality);
	}
}
