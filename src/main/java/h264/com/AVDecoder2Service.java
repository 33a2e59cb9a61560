/*
 * Counterpart of AVDecoder1Service that drives H264Android's Ext decoder calls, sized and paced
 * from CacheRef's stream-2 settings. The constructor empties this class's own static mRingQueue
 * and initializes the Ext decoder. It starts the decode thread only when that returns 1. The
 * thread takes payloads from the queue, holds the current speaker's frames to the audio clock and
 * paces the rest by delta. Calling release clears the flag, joins the thread and frees the Ext
 * decoder.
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

public class AVDecoder2Service {
	
	public static final String MSG_VEDIO_DATA = "vedio";
	public static final int START_ENCODE = 1;
	private static final String TAG = "AVDecoderOtherService";
	
	private Thread mDecodeVedioThread;
	// 消息队列
	public static VedioRingQueue mRingQueue = new VedioRingQueue();
	
	/**
	 * Volatile so the decode thread sees release clearing it from another thread.
	 */
	private volatile boolean isDecoderVedioThread = false;
	private boolean bDataInit = false;
	private int iLength;
	/**
	 * Milliseconds per frame from mFrameValue2 by integer division, so 25 gives 40.
	 */
	public long delta = 0;
	
	public AVDecoder2Service() {
		
		isDecoderVedioThread = true;
		
        // Only the queue is cleared here. The RecvVedioManager frame is cleaned later on the
        // decode thread, and VideoBuffer is not touched by this class.
        if (mRingQueue != null) {
        	mRingQueue.clear();
		}
        
        delta = 1000 / CacheRef.getInstance().mFrameValue2;

        int iRet = 0;
        // Same size choice as the first decoder: type 0 picks 352 by 288 and other types 320 by
        // 240, with the pair swapped unless orientation is 2.
        if (CacheRef.getInstance().mFrameType2 == 0) {
        	if (CacheRef.getInstance().mFrameOri2 == 2) {
        		iRet = H264Android.getInstance().InitDecoderExt(352, 288);
        	}else {
        		iRet = H264Android.getInstance().InitDecoderExt(288, 352);
			}
		}else {
			if (CacheRef.getInstance().mFrameOri2 == 2) {
				iRet = H264Android.getInstance().InitDecoderExt(320, 240);
			}else {
				iRet = H264Android.getInstance().InitDecoderExt(240, 320);
			}
		}
        
		// On failure release finds no thread to join, frees the Ext decoder, and no decoding
		// starts.
		if (iRet != 1) {
			release();
			return;
		}
        
        mDecodeVedioThread = new Thread(new AVDecodeVedioRunnableExt());
        mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
        mDecodeVedioThread.start();
	}
	
	/**
	 * Ends the loop after its current iteration and waits for the thread before freeing the Ext
	 * decoder.
	 */
	public void release() {
		isDecoderVedioThread = false;
		if (mDecodeVedioThread != null) {
			try {
				mDecodeVedioThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		H264Android.getInstance().UninitDecoderExt();
	}
	
	/**
	 * The try encloses the whole loop, so a single exception in any pass ends this decode thread.
	 */
	class AVDecodeVedioRunnableExt implements Runnable {
		
		@Override
		public void run() {
			
			try {
				LogUtils.d(TAG, "start run DecodeAACRunnable :  " + isDecoderVedioThread);
				
				if (RecvVedioManager.getInstance() != null) {
					RecvVedioManager.getInstance().getVedioFrame().Clean();
				}
				
				if (mRingQueue != null) {
		        	mRingQueue.clear();
				}
		        
		                  
		        while (isDecoderVedioThread) {
		        	int iResultExt = 0;
		        	// A backlog of 100 or more is discarded, and the loop continues immediately
		        	// without sleeping.
		        	if (mRingQueue.getSize() >= 100) {
		        		mRingQueue.clear();
		        		continue;
					}
		        	
		        	// A local start means pacing measures only this pass, from just before the
		        	// queue read.
		        	long start = System.currentTimeMillis();
		    		
		        	
		        	// There is no separate empty-queue wait; a null or empty result falls to the
		        	// 20 ms back-off at the end of the loop.
		        	VedioBean mBean = mRingQueue.get_first_data();
		        	
		            if (mBean != null && mBean.message != null && mBean.message.length != 0) {
		            	if (mBean.message.length > 3) {
							LogUtils.e("JetterSizeExt", "Buffer Data" + mRingQueue.getSize());
				            
							// Audio sync applies only to frames whose recording_uid equals
							// iSpeakingUID, while VoiceManager.mRecvBuffer holds more than one
							// entry.
							if(Constants.iSpeakingUID == mBean.recording_uid && VoiceManager.mRecvBuffer.size() > 1){
								
								// Unlike AVDecoder1Service there is no 200 to 500 ms behind band,
								// so anything within 500 behind decodes on the normal path.
								int iValue_Ext = (int) (mBean.timestamp - Constants.audio_play_time_stamp);
								LogUtils.d("JetterData Ext", "--------------            " + iValue_Ext);
								LogUtils.d("Data Ext", "video stamp" + mBean.timestamp + "  audio time=" + Constants.audio_play_time_stamp );
								
								// The lead is the long difference truncated to int, so it is
								// meaningful only for gaps under about 2^31 ms. More than 500 ms
								// behind, the frame decodes after 1 ms with no pacing wait.
								if(iValue_Ext < 0 && Math.abs(iValue_Ext) > 500) {
									SystemClock.sleep(1);
									iResultExt = H264Android.getInstance().DecoderNalExt(mBean.message, mBean.message.length, null, 0);
									continue;
								}
								
								if(iValue_Ext > 150) {
									// With no audio position yet (stamp zero or below), an ahead
									// frame is decoded and paced by delta only.
									if (Constants.audio_play_time_stamp <= 0) {
										LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");
										iResultExt = H264Android.getInstance().DecoderNalExt(mBean.message, mBean.message.length, null, 0);
										long elapsed = System.currentTimeMillis() - start;
							    		long wait = delta - elapsed;
							    		LogUtils.e("JetterData code", "send time：" + elapsed + " end time:" + wait + " || result value = " + iResultExt + " data len=" + mBean.message.length);
							    		
							    		if (wait > 0) {
											try {
												Thread.sleep(wait);
											} catch (Exception e) {
												LogUtils.e("JetterData code", "Thread sleep exception!");
											}
										}
										
										continue;
									}else {	
										// Otherwise sleep the lead, at most 500 ms, before decoding.
										if (iValue_Ext > 150) {
											SystemClock.sleep(Math.min(iValue_Ext, 500));			
										}
									}
								}

							    // Ahead frames reach this line after their lead sleep, which
							    // counts in elapsed. With delta 40, a 200 ms lead leaves wait near
							    // -160 and adds no further pause.
							    iResultExt = H264Android.getInstance().DecoderNalExt(mBean.message, mBean.message.length, null, 0);
							    // elapsed is in ms and wait what remains of the period: delta 40 with
							    // 15 elapsed sleeps 25, and a negative wait skips the sleep.
							    long elapsed = System.currentTimeMillis() - start;
					    		long wait = delta - elapsed;
					    		LogUtils.e("JetterData audio", "send time：" + elapsed + " end time:" + wait + " || result value = " + iResultExt + " data len=" + mBean.message.length);
					            
					            if (wait > 0) {
    								try {
										Thread.sleep(wait);
									} catch (Exception e) {
										LogUtils.e("JetterData audio", "Thread sleep exception!");
									}
								}
							}else {
			            	    // Non-speaker frames, or frames arriving while the audio buffer is
			            	    // short, decode paced by delta only.
			            	    iResultExt = H264Android.getInstance().DecoderNalExt(mBean.message, mBean.message.length, null, 0);
			            	    
			            	    long elapsed = System.currentTimeMillis() - start;
					    		long wait = delta - elapsed;
					    		LogUtils.e("Jetter normal", "send time：" + elapsed + " end time:" + wait + " || result value = " + iResultExt + " data len=" + mBean.message.length);
					    		
					    		if (wait > 0) {
									try {
										Thread.sleep(wait);
									} catch (Exception e) {
										LogUtils.e("Jetter normal", "Thread sleep exception!");
									}
								}
							}
						    
						}else {
		            		// Short payloads back off 20 ms.
		            		SystemClock.sleep(20);
						}		  
		                
		            }else {
		            	SystemClock.sleep(20);
					}
		        }

		    } catch (Exception e) {
				e.printStackTrace();
			}finally{
		        // The logged flag is still true when an exception, rather than release, ended the
		        // loop.
		        LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + isDecoderVedioThread);
			}
			
		}
		
	}
	
	
}
