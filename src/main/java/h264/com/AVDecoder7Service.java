/*
 * Decodes the seventh video stream on its own thread. The constructor clears the static ring queue
 * and derives the frame interval from the cached frame rate. It then initializes native decoder 7
 * at a size picked from the frame type and orientation, and starts the decode thread only if that
 * returns 1. The thread takes frames from the queue and paces decoding either by the frame
 * interval or, for the current speaker while voice data is buffered, by the audio playback
 * timestamp. release stops the loop, waits for the thread, then frees the decoder.
 */
package h264.com;

import android.os.SystemClock;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.videobuffer.RecvVedioManager;
import com.lanveria.videodemo.videobuffer.VedioRingQueue;

/**
 * <p>Description: 第七路视频解码类</p>
 *
 * */
public class AVDecoder7Service {

	private static final String 	TAG = "AVDecoderOtherService";

	private Thread mDecodeVedioThread;
	/**
	 * Volatile because release writes it from another thread while the decode loop reads it on
	 * every pass.
	 */
	private volatile boolean isDecoderVedioThread = false;
	private boolean bDataInit = false;
	
	/**
	 * Milliseconds per frame, used to pace decoding; for example, a rate of 25 gives 40 ms.
	 */
	public long delta = 0 ;


	public static final int START_ENCODE 	= 0x01;
	public static final String MSG_VEDIO_DATA 	= "vedio";
	/**
	 * Static, so every instance shares the same queue, and each constructor or decode-thread start
	 * empties it.
	 */
	public static VedioRingQueue mRingQueue 	= new VedioRingQueue() ;

	private int iLength ;

	public AVDecoder7Service(){
		isDecoderVedioThread = true;
		if(mRingQueue!=null){
			mRingQueue.clear();
		}

		  //获取帧率值
		delta = 1000/CacheRef.getInstance().mFrameValue7;
		int res = 0;
		// Type 0 selects 352x288 and any other type 320x240; orientation 2 keeps width first, any
		// other value swaps the two.
		if(CacheRef.getInstance().mFrameType7 == 0){
			if(CacheRef.getInstance().mFrameOri7 == 2){
				res = H264Android.getInstance().InitDecoder7(352, 288);
			}else{
				res = H264Android.getInstance().InitDecoder7(288, 352);
			}
		}else{
			if(CacheRef.getInstance().mFrameOri7 == 2){
				res = H264Android.getInstance().InitDecoder7(320, 240);
			}else{
				res = H264Android.getInstance().InitDecoder7(240, 320);
			}
		}

		// On a failed init no thread exists yet, so release skips the join and only uninitializes.
		if(res != 1){
			release();
		}else{
			//启动解码线程
			mDecodeVedioThread = new Thread(new AVDecodeVedioRunnableExt());
			mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
			mDecodeVedioThread.start();
		}
	}
	
	public void release(){
		// Cleared before the join so the loop sees it and exits; otherwise join would wait
		// forever.
		isDecoderVedioThread = false ;
		// 等解码线程退出后再释放解码器
		if(mDecodeVedioThread!=null){
			try {
				mDecodeVedioThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the decoder is still uninitialized afterwards.
				Thread.currentThread().interrupt();
			}
		}
		// Runs after the join so the native decoder is not freed while the thread may still be
		// decoding.
		H264Android.getInstance().UninitDecoder7();
	}

	//解码
	class AVDecodeVedioRunnableExt implements Runnable{

		@Override
		public void run() {
			try {

				LogUtils.d(TAG, 
						"start run DecodeAACRunnable :  "
								+ isDecoderVedioThread);
				// 每次接收数据前都要清除内容和队列
				if(RecvVedioManager.getInstance()!=null){
					RecvVedioManager.getInstance().getVedioFrame().Clean();
				}
				if(mRingQueue!=null){
					mRingQueue.clear();
				}

				
				VedioBean vedioBean = null ;

				while (isDecoderVedioThread) {
					
					// A backlog of 100 or more frames is dropped entirely rather than decoded
					// late.
					if(mRingQueue.getSize()>=100){
						mRingQueue.clear();
						continue;
					}
					// Taken before the fetch, so the pacing sleep also accounts for fetch and
					// decode time.
					long start_Tic = System.currentTimeMillis();
					vedioBean = mRingQueue.get_first_data();
					// Payloads of 3 bytes or fewer count as empty; each one waits 20 ms.
					if(vedioBean==null || vedioBean.message==null 
						|| vedioBean.message.length==0 || vedioBean.message.length<=3){
						SystemClock.sleep(20);
						continue ;
					}
					LogUtils.e("JetterSizeExt","Buffer Data"+mRingQueue.getSize());

					//第一种 视频数据不是正在语音的
					//第二种 视频数据是正在语音的， 但是no语音数据(算静音数据)
					//第三种 视频和语音都有数据
					if((Constants.iSpeakingUID == vedioBean.recording_uid)
							&& (VoiceManager.mRecvBuffer.size()>1)){


						// deltaLen is how many ms the video is ahead of audio playback. For
						// example, video 10800 and audio 10000 give 800, so the frame is held 500
						// ms (the most it waits) before decoding, and 300 is held 300 ms. Gaps
						// from -500 to 150 decode at the normal frame pace.
						int deltaLen =  (int)(vedioBean.timestamp - Constants.audio_play_time_stamp);


						//正常情况下是 deltaLen 像素音的时间戳和 视频的时间戳的差值,
						LogUtils.d("JetterData Ext", "--------------            " + deltaLen);
						LogUtils.d("Data Ext", "video stamp"+vedioBean.timestamp+"  audio time="+ Constants.audio_play_time_stamp);
						if(deltaLen < 0 ){
							// More than 500 ms behind audio, the frame is decoded at once with no
							// pacing sleep, so video catches up.
							if(Math.abs(deltaLen)>500){
                               //落后过多，直接解码，不做帧间等待
								SystemClock.sleep(1);
								H264Android.getInstance().DecoderNal7(vedioBean.message,vedioBean.message.length, null, 0);
								continue ;
							}
						}else  if(deltaLen > 150){
							//等待数据
							if(Constants.audio_play_time_stamp <= 0){
								LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");
								int res = H264Android.getInstance().DecoderNal7(vedioBean.message,vedioBean.message.length, null, 0);

								long end_Tic = System.currentTimeMillis();
								long elapsed = end_Tic - start_Tic;

								long end  = delta-elapsed;
								LogUtils.e("JetterData code", "send time："+elapsed +" end time:"+end +" || result value = "+res + " data len="+vedioBean.message.length);
								if(end>0){
									try {
										Thread.sleep(end);
									} catch (Exception e) {
										LogUtils.e("JetterData code", "Thread sleep exception!");
									}
								}
								continue;
							}else if(deltaLen > 150){
								SystemClock.sleep(Math.min(deltaLen, 500));
							}
						}

						int res = H264Android.getInstance().DecoderNal7(vedioBean.message,vedioBean.message.length, null, 0);

						long end_Tic = System.currentTimeMillis();
						long elapsed = end_Tic - start_Tic;

						// For example, with delta 40 and elapsed 15, the thread sleeps 25 ms; if
						// decoding took delta or longer, it does not sleep.
						long end  = delta-elapsed;
						LogUtils.e("JetterData audio", "send time："+elapsed +" end time:"+end +" || result value = "+res + " data len="+vedioBean.message.length);
						if(end>0){
							try {
								Thread.sleep(end);
							} catch (Exception e) {
								LogUtils.e("JetterData audio", "Thread sleep exception!");
							}
						}


					}else{

						// Frames from non-speakers, or when one or no voice buffer entries exist,
						// are decoded at the fixed frame pace with no audio alignment.
						int res = H264Android.getInstance().DecoderNal7(vedioBean.message,vedioBean.message.length, null, 0);
						long end_Tic = System.currentTimeMillis();
						long elapsed = end_Tic - start_Tic;

						long end  = delta-elapsed;
						LogUtils.e("Jetter normal", "send time："+elapsed +" end time:"+end +" || result value = "+res + " data len="+vedioBean.message.length);
						if(end>0){
							try {
								Thread.sleep(end);
							} catch (Exception e) {
								LogUtils.e("Jetter normal", "Thread sleep exception!");
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop and the thread, leaving the flag as it was.
				e.printStackTrace();
			} finally {
				LogUtils.d(TAG,
						"end run DecodeVedioRunnable  :  "
								+ isDecoderVedioThread);
			}

		}
	}

}
