/*
 * Decodes one incoming H.264 stream on its own thread. Output is paced to a per-frame period, and
 * the current speaker's frames are also held to the audio playback clock. The constructor empties
 * the shared buffers, picks the decoder size from CacheRef's stream-1 type and orientation, and
 * starts the thread only when InitDecoder returns 1. The thread takes payloads from the static
 * mRingQueue, which other code fills, and hands each to DecoderNal. Calling release clears the
 * loop flag, joins the thread and then frees the decoder.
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
import com.lanveria.videodemo.videobuffer.VideoBuffer;

public class AVDecoder1Service {
	
	public static final String MSG_VEDIO_DATA = "vedio";
	public static final int START_ENCODE = 1;
	private static final String TAG = "AVCodeerService";
	
	private Thread mDecodeVedioThread;
	// 消息队列
	public static VedioRingQueue mRingQueue = new VedioRingQueue();
	
	/**
	 * Volatile because the constructor and release write it on the caller's thread while the
	 * decode loop reads it on its own thread.
	 */
	private volatile boolean isDecoderVedioThread = false;
	private boolean bDataInit = false;
	private int iLength;
	/**
	 * Milliseconds per frame: each pass is stretched to this length by sleeping whatever the
	 * decode did not use.
	 */
	public long delta = 0;
    /**
     * Holds the pass's start time and is then overwritten with the elapsed time, so it is only
     * meaningful within one loop pass.
     */
    public long start = 0;
    int iResult = 0;
    
	public AVDecoder1Service() {
		
		// Set before the thread exists so the loop's first check succeeds; only release clears it.
		isDecoderVedioThread = true;
		
		// Drops whatever frames the shared buffers still hold, so decoding begins with data
		// arriving after construction.
		if (RecvVedioManager.getInstance() != null) {
			RecvVedioManager.getInstance().getVedioFrame().Clean();
		}
		
        if (mRingQueue != null) {
        	mRingQueue.clear();
		}
        
        if (VideoBuffer.getInstance() != null && VideoBuffer.getInstance().getVedioBufferSize() > 0) {			
            VideoBuffer.getInstance().Clean();
		}
        
        // Integer division: a frame value of 25 gives 40 ms and 30 gives 33 ms.
        delta = 1000 / CacheRef.getInstance().mFrameValue1;
        
        int iRet = 0;
        // Frame type 0 selects the 352 by 288 pair and any other type the 320 by 240 pair.
        // Orientation 2 passes the larger dimension first, and any other orientation swaps them.
        if (CacheRef.getInstance().mFrameType1 == 0) {
			if (CacheRef.getInstance().mFrameOri1 == 2) {
				iRet = H264Android.getInstance().InitDecoder(352, 288);
			} else {
				iRet = H264Android.getInstance().InitDecoder(288, 352);
			}
		}else {
			if (CacheRef.getInstance().mFrameOri1 == 2) {
				iRet = H264Android.getInstance().InitDecoder(320, 240);
			} else {
				iRet = H264Android.getInstance().InitDecoder(240, 320);
			}
		}

		// Any result other than 1 is failure: release finds no thread to join, frees the decoder,
		// and the constructor returns without starting decoding.
		if (iRet != 1) {
			release();
			return;
		}
        
        mDecodeVedioThread = new Thread(new AVDecodeVedioRunnable());
        mDecodeVedioThread.setName("AVDecodeVedioRunnable");
        mDecodeVedioThread.start();
        
	}
	
	/**
	 * Clearing the flag ends the loop after its current iteration; the thread is waited for before
	 * the decoder is freed.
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
		H264Android.getInstance().UninitDecoder();
		
		bDataInit = false;
	} 
	
	
	/**
	 * The try wraps the whole loop, so any exception thrown in a pass ends the thread while
	 * isDecoderVedioThread is still true.
	 */
	class AVDecodeVedioRunnable implements Runnable {
		
		@Override
		public void run() {
			
			try {
				LogUtils.d(TAG, "start run DecodeAACRunnable :  " + isDecoderVedioThread);
				
				// Repeats the constructor's clearing on the decode thread, dropping anything
				// queued between construction and thread start.
				if (RecvVedioManager.getInstance() != null) {
					RecvVedioManager.getInstance().getVedioFrame().Clean();
				}
				
				if (mRingQueue != null) {
		        	mRingQueue.clear();
				}
		        
		        if (VideoBuffer.getInstance() != null && VideoBuffer.getInstance().getVedioBufferSize() > 0) {			
		            VideoBuffer.getInstance().Clean();
				}
		        
		                  
		        while (isDecoderVedioThread) {
		        
		        	start = System.currentTimeMillis();
		            
		        	// A backlog of 100 or more frames is discarded entirely, and the loop restarts
		        	// at once without sleeping.
		        	if (mRingQueue.getSize() >= 100) {
		        		mRingQueue.clear();
		        		continue;
					}
		        	
		        	// With nothing queued the elapsed time is near zero, so the thread sleeps
		        	// about one full period before checking again.
		        	if (mRingQueue.getSize() == 0) {
		        		
		        		start = System.currentTimeMillis() - start;
		        		long wait = delta - start;
		        		if (wait > 0) {
		        			try {
								Thread.sleep(wait);
							} catch (Exception e) {
								LogUtils.e("no audio", "Thread sleep exception!");
							}
						}
		        		
		        		continue;
		        	}
		        	
		        	
		        	VedioBean mBean = mRingQueue.get_first_data();
		        	
		            if (mBean != null && mBean.message != null && mBean.message.length != 0) {
		            	if (mBean.message.length > 3) {
		            		LogUtils.f("JetterSize", "Buffer Data" + mRingQueue.getSize());
							// Audio sync applies only to frames whose recording_uid equals
							// Constants.iSpeakingUID, and only while VoiceManager.mRecvBuffer
							// holds more than one entry. Other frames are paced by delta alone.
							if(Constants.iSpeakingUID == mBean.recording_uid && VoiceManager.mRecvBuffer.size() > 1){
								// video timestamp minus the audio play position
								long iValue_Ext = mBean.timestamp - Constants.audio_play_time_stamp;
								
								LogUtils.d("JetterData Vedio", "--------------            " + iValue_Ext);
								LogUtils.d("Data diff", "video stamp" + mBean.timestamp + "  audio time=" + Constants.audio_play_time_stamp );
								// More than 500 ms behind audio, for example a lead of -700:
								// decode after a 1 ms pause and skip the pacing wait, so frames
								// are consumed as fast as possible to catch up.
								if(iValue_Ext < 0 && Math.abs(iValue_Ext) > 500) {
									LogUtils.d("JetterData Vedio", "iValue_Ext is hugry");
									SystemClock.sleep(1);
									H264Android.getInstance().DecoderNal(mBean.message, mBean.message.length, null, 0);
									continue;
								}
								
								// From 200 to just under 500 ms behind: a fixed 80 ms pause, then
								// decode, again without the pacing wait. A lead of exactly -500
								// matches neither band and takes the normal path.
								if (iValue_Ext < 0 && Math.abs(iValue_Ext) < 500 && Math.abs(iValue_Ext) >= 200) {		
									SystemClock.sleep(80);
									LogUtils.d("JetterData Vedio", "iValue_Ext is sleep");
									H264Android.getInstance().DecoderNal(mBean.message, mBean.message.length, null, 0);
									continue;
								}
								
								if(iValue_Ext > 150) {
									
									// An audio stamp of zero or below means there is no playback
									// position yet. The frame is therefore decoded and paced by
									// delta only, with no wait on the lead.
									if (Constants.audio_play_time_stamp <= 0) {
										LogUtils.d("JetterData Vedio", "iVoicePlay iVoicePlay iVoicePlay0000");
										    iResult = H264Android.getInstance().DecoderNal(mBean.message, mBean.message.length, null, 0);
											 
											start = System.currentTimeMillis() - start;
											long wait = delta - start;
											
											LogUtils.e("Decode R", "send times0：" + start + " end time:" + wait + " || result value = " + iResult + " data len=" + mBean.message.length);
											
											if (wait > 0) {
												try {
													Thread.sleep(wait);
												} catch (Exception e) {
													LogUtils.e("no audio", "Thread sleep exception!");
												}
											}
										continue;
									}else {
										LogUtils.d("JetterData Vedio", "iValue_Ext is too large");
										// Otherwise the thread sleeps the lead, at most 500 ms (an
										// 800 ms lead sleeps 500), before decoding.
										if (iValue_Ext > 150) {
											SystemClock.sleep(Math.min(iValue_Ext, 500));
										}			
									}
								}

							    // Normal path for leads from -199 to 150, for -500, and for ahead
							    // frames after their lead sleep. That sleep counts in elapsed, so
							    // with delta 40 a 300 ms lead gives wait near -260 and no extra
							    // pause.
							    iResult = H264Android.getInstance().DecoderNal(mBean.message, mBean.message.length, null, 0);
							    
							    LogUtils.d("JetterData Vedio", "iValue_Ext is normal");
							    
								// After this line start is the elapsed time; with delta 40 and 12
								// ms elapsed the thread sleeps 28.
								start = System.currentTimeMillis() - start;
								long wait = delta - start;
								
					            LogUtils.e("Decode R", "send times1：" + start + " end time:" + wait + " || result value = " + iResult + " data len=" + mBean.message.length);
					            
					            if (wait > 0) {
    								try {
										Thread.sleep(wait);
									} catch (Exception e) {
										LogUtils.e("normal video", "Thread sleep exception!");
									}
								}
							}else {	
									// Frames from other users, or frames arriving while the audio
									// buffer is short, decode paced by delta alone.
									LogUtils.e("Other Data", "Buffer Data" + mRingQueue.getSize());
				            	    iResult = H264Android.getInstance().DecoderNal(mBean.message, mBean.message.length, null, 0);
				            	    
				            	    start = System.currentTimeMillis() - start;
						    		long wait = delta - start;
						    		
						            LogUtils.e("Decode R", "send times2：" + start + " end time:" + wait + " || result value = " + iResult + " data len=" + mBean.message.length);
						            
						            if (wait > 0) {
										try {
											Thread.sleep(wait);
										} catch (Exception e) {
											LogUtils.e("Other Data", "Thread sleep exception!");
										}
									}
							  }
						    
						}else {
		            		// Empty or short payloads back off 20 ms.
		            		SystemClock.sleep(20);
						}		  
		                
		            }else {
		            	SystemClock.sleep(20);
					}

		        }

		    } catch (Exception e) {
				e.printStackTrace();
			}finally{
		        // A logged value of false means release ended the loop; true means an exception
		        // did.
		        LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + isDecoderVedioThread);
			}	
			
		}
		
	}
	
	
}
