/*
 * Lazily builds one WebRtcNs at 8000 Hz and keeps it in a static field that can be reached without
 * the instance; webrtc_ns stays null until the first getInstance().
 */
package lanveria.speex;

/**
 * 录音延时的时间点，以及降噪器 webrtc_ns（getInstance() 时建立）。
 */
public class WebRtcUtils {

    // 采集时刻、处理时刻（毫秒）和回声延时估计
    public static volatile long t_capture = 0;
    public static volatile long t_process = 0;
    public static volatile long t_value = 0;

    public static WebRtcNs webrtc_ns;

    private static WebRtcUtils mInstance;

    public static synchronized WebRtcUtils getInstance() {
        if (mInstance == null) {
            webrtc_ns = new WebRtcNs(8000);
            mInstance = new WebRtcUtils();
        }
        return mInstance;
    }
}
