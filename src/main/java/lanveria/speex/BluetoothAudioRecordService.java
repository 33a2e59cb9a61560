/*
 * Records audio once Bluetooth SCO connects, at 8000 Hz mono 16-bit in 160-sample frames, and
 * sends the encoded output the same way as the microphone path but without noise suppression or
 * gain. The constructor only registers a receiver for SCO state changes. That receiver creates the
 * recorder and starts the recording thread once SCO reports connected. release stops the loop,
 * turns SCO off, drops a still-registered receiver and releases the recorder.
 */
package lanveria.speex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto;

public class BluetoothAudioRecordService extends Thread {
	public static int m = 0;
	
	private volatile boolean 		bRunning = false;
	private AudioEncoder 			mAudioEncoder;
	private volatile Thread  		runner;

	protected int mSampleRate           = 8000;
	protected int mFrameSize            = 160;
	protected int mFrameRate            = 50;
	protected int mFramePeriod         	= 20;	// ms
	protected AudioRecord m_in_rec;
	protected boolean muteflag;
	public AudioManager mAudioManager = null;
	// Registered until SCO connects or release(); null once unregistered.
	private volatile BroadcastReceiver mScoReceiver;
	private Context mContext;
	long last_tx_time = 0, next_tx_delay, now;
	int sync_adj = 2;
	/**
	 * Needs LanveriaVoice.getInstance() and its mActivity to be set, as both are used without checks.
	 */
	public BluetoothAudioRecordService() {
		mAudioManager = (AudioManager)LanveriaVoice.getInstance().mActivity.getSystemService(Context.AUDIO_SERVICE);
		mContext = LanveriaVoice.getInstance().mActivity;
		LanveriaVoice.getInstance().mActivity.registerReceiver(mScoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
		        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
		        // On connect, the receiver creates the recorder, unregisters itself, nulls
		        // mScoReceiver and posts message 66. Only then does it set bRunning and start the
		        // thread, so run finds a ready recorder.
		        if(state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
		        	mAudioManager.setBluetoothScoOn(true);
		            mAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);
		    		int minbuffersize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		    		m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minbuffersize * 10);
		            context.unregisterReceiver(this);
		            mScoReceiver = null;
		            LanveriaVoice.getInstance().mMessageHandler.sendEmptyMessage(66);
		    		bRunning = true;
		    		startThread();
		    		
		        }
		        else {
		        	//延时0.5秒再次连接
		        	// Any other state, including connecting or a missing extra (-1), asks for SCO
		        	// again 500 ms later, unless it connected or release() ran meanwhile.
		        	new Handler(context.getMainLooper()).postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			if (mScoReceiver != null) {
		        				mAudioManager.startBluetoothSco();
		        			}
		        		}
		        	}, 500);
		        }
			}

        }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
		muteflag = false;
	}
	
	private void free() {
		if(m_in_rec != null) {
			m_in_rec.stop();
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
	 * SCO is stopped only if it reports on. Nulling mScoReceiver after unregistering stops a
	 * second release from unregistering it again.
	 */
	public void release() {
		LogUtils.e("Audio Record", "关闭语音编码资源");
		bRunning = false;
		
		if (mAudioEncoder != null) {
			mAudioEncoder.release();
		}
		if(mAudioManager.isBluetoothScoOn()) {
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
		if (mScoReceiver != null) {
			mContext.unregisterReceiver(mScoReceiver);
			mScoReceiver = null;
		}
		if (m_in_rec != null) {
			m_in_rec.release();
			m_in_rec = null;
		}
	}

	@Override
	public void run() {
		byte buffer[] = new byte[mFrameSize];
		short buffer1[] = new short[mFrameSize];
		short buffer2[] = new short[mFrameSize/2];
		short buffer3[] = new short[mFrameSize/2];
		short buffer4[] = new short[mFrameSize];
		short buffer5[] = new short[mFrameSize];
		
		mAudioEncoder = new AudioEncoder();
		mAudioEncoder.startThread();
		// If run starts before SCO has connected, bRunning is still false. Recording then never
		// starts and the method returns right after starting the encoder. The receiver calls
		// startThread only after setting the flag true.
		if(bRunning) {
			m_in_rec.startRecording();
		}
		while (bRunning) {
			try 
			{
				WebRtcUtils.t_capture = System.currentTimeMillis();
				int mCount = 0;
				mCount = m_in_rec.read(buffer1, 0, mFrameSize);
				
				// Unlike the microphone path, there is no retry limit: an empty or failed read
				// sleeps 10 ms and tries again for as long as bRunning holds.
				if (mCount <= 0) {
					Thread.sleep(10);
					continue;
				}
				
				LogUtils.d("AudioRecord", "record len = " + mCount + " audio_in =" + mFrameSize);
				
				// Taken after the read and sent as the timestamp of any encoded data fetched in
				// this pass.
				long aec_timestamp = System.currentTimeMillis();
				
				//这两类房间直接发送录到的数据
				if (CacheRef.getInstance().getRoomType() 
						== VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM 
						|| CacheRef.getInstance().getRoomType() 
						== VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM) {
					mAudioEncoder.putData(System.currentTimeMillis(), buffer1, 0, mFrameSize);
				} else {
					WebRtcUtils.t_process = System.currentTimeMillis();
					long value = WebRtcUtils.t_value + (WebRtcUtils.t_process -WebRtcUtils.t_capture);
	                Log.d("AudioDelay", "t_value=" + WebRtcUtils.t_value + " t_=" +(WebRtcUtils.t_process -WebRtcUtils.t_capture));
	                Log.d("AudioDelay", "delay timelong is " + value);
					System.arraycopy(buffer1, 0, buffer5, 0, mFrameSize);
					mAudioEncoder.putData(System.currentTimeMillis(), buffer5, 0, mFrameSize);
				}
				// Muting blocks only the fetch and send of encoded data. Here sending is not gated
				// on Constants.isCanPlayAudio.
				if (!muteflag) {
					if (mAudioEncoder.isGetData()) {
						try {
							byte[] data = mAudioEncoder.getData();
							ApiUtils.SendAudioData(data, aec_timestamp);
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
		// Runs this object's run on a new Thread, at most once per instance.
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}
}
