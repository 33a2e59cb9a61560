/*
 * Captures microphone audio at 8000 Hz mono 16-bit in 160-sample frames on a background thread.
 * Each frame goes to an AudioEncoder, and any encoded output is sent through
 * ApiUtils.SendAudioData. The constructor builds the recorder and sets the running flag,
 * startThread launches run, and release clears the flag and frees the encoder and the recorder.
 * The room type from CacheRef decides whether a noise-suppressed frame or a volume-boosted raw
 * frame is encoded.
 */
package lanveria.speex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto;

public class AudioRecordService extends Thread {
	public static int m = 0;
	
	private volatile boolean 		bRunning = false;
	private AudioEncoder 			mAudioEncoder;
	private volatile Thread  		runner;

	protected int mSampleRate           = 8000;
	protected int mFrameSize            = 160;
	protected int mFrameRate            = 50;
	protected int mFramePeriod         	= 20;		// ms
	protected AudioRecord 			m_in_rec;
	protected boolean muteflag;
	long last_tx_time = 0, next_tx_delay, now;
	int sync_adj = 2;
	public AudioRecordService() {
		
		int minbuffersize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		// The buffer is ten times the platform minimum for these settings, which gives slack when
		// a loop pass takes longer than the 20 ms frame.
		m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,AudioFormat.CHANNEL_CONFIGURATION_MONO, 
    			AudioFormat.ENCODING_PCM_16BIT, minbuffersize * 10);
		
		LogUtils.d("Record Params", "m_in_buf_size="+minbuffersize+" m_in_rec=" + m_in_rec);

		muteflag = false;
		bRunning = true;

	}
	
	/**
	 * If stop throws IllegalStateException, for example on a recorder that never started, release
	 * still runs and the field still ends null.
	 */
	private void free() {
		try {
			if (m_in_rec != null) {
				m_in_rec.stop();
				m_in_rec.release();
			}
			m_in_rec = null;
		}catch(IllegalStateException e) {
			m_in_rec.release();
			m_in_rec = null;
		}
	}
	
	/**
	 * Scales the first audio_in samples in place and clamps them to 16 bits. With volume 1.2,
	 * 30000 becomes 36000, which is over 32766.5 and so becomes 32767, while 1000 becomes 1200.
	 */
	void WaveScalse(short[] data, int audio_in, float volume) {
		for (int i = 0; i < audio_in; i++) {
			double result = data[i] * volume;
			if(result < -32767.5) {
				result = -32768;
			}
			else if(result > 32766.5) {
				result = 32767;
			}
			data[i] = (short)result;
		}
	}
	
	void calc2(short pcm[], int start, int len) {
		int i;
		for(i = 0; i < len; i++) {
			if(pcm[start+i] > 6350) {
				pcm[start+i] = (short)(pcm[start+i] >> 2);
			}
			else if(pcm[start+i] < -6350) {
				pcm[start+i] = (short)(pcm[start+i] >> 2);
			}
			else {
				pcm[start+i] = (short)(pcm[start+i] >> 1);
			}
		}
	}
	
	void calc3(short pcm[], int start, int len) {
		int i;
		for(i = 0; i < len; i++) {
			if(pcm[start+i] > 6350) {
				pcm[start+i] = (short)12700;
			}
			else if(pcm[start+i] < -6350) {
				pcm[start+i] = (short)-12700;
			}
			else {
				pcm[start+i] = (short)(pcm[start+i] << 1);
			}
		}
	}

	public void demute() {

		muteflag = false;
	}

	public void mute() {
		muteflag = true;
	}

	/**
	 * The flag goes false first so the loop exits on its next check. The encoder exists only once
	 * run has started, hence the null check.
	 */
	public void release() {
		LogUtils.e("Audio Record", "关闭语音编码资源");
		bRunning = false;
		
		if (mAudioEncoder != null) {
			mAudioEncoder.release();
		}
		free();
	}

	@Override
	public void run() {
		byte buffer[] = new byte[mFrameSize];
		short buffer1[] = new short[mFrameSize];
		short buffer2[] = new short[mFrameSize/2];
		short buffer3[] = new short[mFrameSize/2];
		short buffer4[] = new short[mFrameSize];
		short buffer5[] = new short[mFrameSize];
		int mCount = 0;
		int retryCount = 0;
		mAudioEncoder = new AudioEncoder();
		mAudioEncoder.startThread();
		
		try {
			if(m_in_rec == null)return;
			m_in_rec.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		while (bRunning) {
			try 
			{
				WebRtcUtils.t_capture = System.currentTimeMillis();
				mCount = 0;
				mCount = m_in_rec.read(buffer1, 0, mFrameSize);
				
				// A failed read sleeps 10 ms and retries. After 20 consecutive retries, the next
				// failure posts message 87 to the voice handler, if one is present, and ends the
				// thread. Any successful read resets the count.
				if (mCount <= 0) {
					LogUtils.f("AudioRecord", "audio record len = " + mCount);
					Thread.sleep(10);
					if (retryCount < 20) {
						retryCount++;
						continue;
					}
					else {
						// 连续多次读取失败，通知录音出错
						retryCount = 0;
						if (LanveriaVoice.getInstance() != null && LanveriaVoice.getInstance().mMessageHandler != null)
							LanveriaVoice.getInstance().mMessageHandler.sendEmptyMessage(87);
						return;
					}
				}
				retryCount = 0;
				
				LogUtils.d("AudioRecord", "record len = " + mCount + " audio_in =" + mFrameSize);
				
				long aec_timestamp = System.currentTimeMillis();

				// Noise suppression runs on two 80-sample halves, 10 ms each at 8000 Hz. Their
				// outputs fill the first and second halves of buffer4.
				System.arraycopy(buffer1, 0, buffer2, 0, mFrameSize/2);
				WebRtcUtils.getInstance();
				WebRtcUtils.webrtc_ns.echoNS(buffer2, buffer3);
				System.arraycopy(buffer3, 0, buffer4, 0, mFrameSize/2);
				System.arraycopy(buffer1, mFrameSize/2, buffer2, 0, mFrameSize/2);
				WebRtcUtils.getInstance();
				WebRtcUtils.webrtc_ns.echoNS(buffer2, buffer3);
				System.arraycopy(buffer3, 0, buffer4, mFrameSize/2, mFrameSize/2);

				// Boosting after the suppression copies leaves buffer4 unboosted. The boosted
				// buffer1 is encoded only in the else branch.
				WaveScalse(buffer1, mFrameSize, 1.2f);
				
				//这两类房间发送降噪后的数据
				if (CacheRef.getInstance().getRoomType() 
						== VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM 
						|| CacheRef.getInstance().getRoomType() 
						== VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM) {
					mAudioEncoder.putData(System.currentTimeMillis(), buffer4, 0, mFrameSize);
				} else {
				    WebRtcUtils.t_process = System.currentTimeMillis();
				    long value = WebRtcUtils.t_value + (WebRtcUtils.t_process -WebRtcUtils.t_capture);
	                Log.d("AudioDelay", "t_value=" + WebRtcUtils.t_value + " t_=" +(WebRtcUtils.t_process -WebRtcUtils.t_capture));
	                Log.d("AudioDelay", "delay timelong is " + value);
					System.arraycopy(buffer1, 0, buffer5, 0, mFrameSize);
					mAudioEncoder.putData(System.currentTimeMillis(), buffer5, 0, mFrameSize);
				}
				
				// Muting stops neither capture nor encoding, only the fetch and send of encoded
				// data. Sending also needs Constants.isCanPlayAudio.
				if (!muteflag) {
					if (mAudioEncoder.isGetData()) {
						try {
							byte[] data = mAudioEncoder.getData();
							if (Constants.isCanPlayAudio) {
								ApiUtils.SendAudioData(data, aec_timestamp);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				Thread.sleep(10);
				
				LogUtils.d("AudioRecord", "FIN");
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 启动录音线程
	 */
	public void startThread() {
		// Repeat calls start at most one thread. run executes on runner, a new Thread wrapping
		// this object, not on this Thread itself.
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}
}
