/*
 * Decodes H.264 frames on a background thread. Frames come from a static ring queue and go to
 * H264Android's InitDecoder3, DecoderNal3 and UninitDecoder3, at most about one frame per delta
 * milliseconds. The constructor reads the frame value, type and orientation from CacheRef,
 * initializes the decoder at the matching size, and starts the thread only when initialization
 * returns 1. For the speaking user's frames, the loop compares each timestamp with the audio play
 * timestamp: it skips the wait for late frames and holds early ones back. release() stops the
 * loop, joins the thread, then uninitializes the decoder.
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

public class AVDecoder3Service
{
	private static final String TAG = "AVDecoderOtherService";

	/**
	 * Static, so all instances share one queue; the constructor and the decode thread both clear
	 * it, dropping frames queued before decoding starts.
	 */
	public static VedioRingQueue mRingQueue = new VedioRingQueue();

	
	public static final int START_ENCODE = 1;

	public static final String MSG_VEDIO_DATA = "vedio";

	private int iLength;

	private Thread mDecodeVedioThread;
	

	private volatile boolean isDecoderVedioThread = false;

	private boolean bDataInit = false;

	public AVDecoder3Service()
	{
		isDecoderVedioThread = true;
		if (mRingQueue != null)
		{
			mRingQueue.clear();
		}
		
		// Milliseconds per frame by integer division: a frame value of 15 gives 66 ms.
		delta = 1000 / CacheRef.getInstance().mFrameValue3;

		// decoder size depends on frame type and orientation
		int initResult;
		// Type 0 selects 352x288 and any other type 320x240; orientation 2 keeps width first, any
		// other orientation swaps them.
		if (CacheRef.getInstance().mFrameType3 == 0)
		{
			if (CacheRef.getInstance().mFrameOri3 == 2)
			{
				initResult = H264Android.getInstance().InitDecoder3(352, 288);
			} else
			{
				initResult = H264Android.getInstance().InitDecoder3(288, 352);
			}
		} else
		{
			if (CacheRef.getInstance().mFrameOri3 == 2)
			{
				initResult = H264Android.getInstance().InitDecoder3(320, 240);
			} else
			{
				initResult = H264Android.getInstance().InitDecoder3(240, 320);
			}
		}
		
	
		// Any result but 1 is failure: release() finds no thread to join and only uninitializes,
		// and no decode thread is started.
		if(initResult != 1)
		{
			release();

			return;
		}
		

		mDecodeVedioThread = new Thread(new AVDecodeVedioRunnableExt());
		mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
		mDecodeVedioThread.start();
		

	}

	/**
	 * Field initializers run before the constructor body, so this zero does not overwrite the
	 * value set in the constructor.
	 */
	public long delta = 0;

	/**
	 * Clearing the flag stops the loop only at its next check, not immediately; the thread is
	 * waited for before the decoder is freed.
	 */
	public void release()
	{
		isDecoderVedioThread = false;
		if (mDecodeVedioThread != null)
		{
			try
			{
				mDecodeVedioThread.join();
			} catch (InterruptedException e)
			{
				// Restores the interrupt status for the caller; the decoder is then freed without
				// waiting further.
				Thread.currentThread().interrupt();
			}
		}
		H264Android.getInstance().UninitDecoder3();
	}


	
	class AVDecodeVedioRunnableExt implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				LogUtils.d(TAG, "start run DecodeAACRunnable :  "
						+ isDecoderVedioThread);

				if (RecvVedioManager.getInstance() != null)
				{
					RecvVedioManager.getInstance().getVedioFrame().Clean();
				}

				if (mRingQueue != null)
				{
					mRingQueue.clear();
				}			

				while (isDecoderVedioThread)
				{
			
					// A backlog of 100 or more frames is discarded at once.
					if(mRingQueue.getSize() >= 100)
					{
						mRingQueue.clear();
						continue;
					}
					
					// Taken before the fetch, so the elapsed time used for pacing includes any
					// sync sleep below.
					long time = System.currentTimeMillis();

					VedioBean bean = mRingQueue.get_first_data();
					// Only frames longer than 3 bytes are decoded; otherwise the loop sleeps 20 ms
					// and polls again.
					if ((bean != null) && (bean.message != null)
							&& (bean.message.length != 0)
							&& (bean.message.length > 3))
					{

						
						
						LogUtils.e("JetterSizeExt",
								"Buffer Data" + mRingQueue.getSize());
						
						// Sync applies only to the speaking user's frames while more than one
						// audio buffer is queued; diff is positive when video leads audio.
						if(Constants.iSpeakingUID == bean.recording_uid &&  VoiceManager.mRecvBuffer.size()>1)
						{
							int  diff = (int)(bean.timestamp - Constants.audio_play_time_stamp);
							LogUtils.d("JetterData Ext", "--------------            "+diff);
							
							LogUtils.d("Data Ext", "video stamp" + bean.timestamp +"  audio time="+Constants.audio_play_time_stamp);
							
							// Video more than 500 ms behind audio is decoded at once with no
							// pacing wait: a diff of -700 skips it.
							if(diff < 0 && Math.abs(diff) > 500)
							{
								
								 SystemClock.sleep(1);
								 
								 H264Android.getInstance().DecoderNal3(
											bean.message, bean.message.length,null,
											0);
								 
								 continue;
								 
							}else if (diff > 150 ) 
							{
								
								
								// With an audio play timestamp of zero or less, a leading frame is
								// decoded and paced without being held.
								if(Constants.audio_play_time_stamp <=0)
								{
									LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");
									
									int result = H264Android.getInstance().DecoderNal3(
											bean.message, bean.message.length,null,
											0);
									
									long end = System.currentTimeMillis() - time;
									long wait = delta - end;
									LogUtils.e("JetterData code", "send time："
											+ end + " end time:" + wait + " || result value = " + result+ " data len=" + bean.message.length);

	           
									if(wait > 0)
									{
										
									   try {
									    	Thread.sleep(wait);
									   } catch (Exception e) {
									   	LogUtils.e("JetterData code", "Thread sleep exception!");
										}
									}

									continue;

								}else if(diff > 150)
								{
									// The frame is held back by its lead, at most 500 ms (an
									// 800 ms lead waits 500), before decoding.
									SystemClock.sleep(Math.min(diff, 500));
								}
								 
							} 
							 
							
							
							int result = H264Android.getInstance().DecoderNal3(
									bean.message, bean.message.length,null,
									0);

							// Elapsed time includes the hold: a 300 ms lead sleeps 300 ms, above a
							// 66 ms delta, so no pacing wait follows.
							long end = System.currentTimeMillis() - time;
							long wait = delta - end;
							LogUtils.e("JetterData audio", "send time："
									+ end + " end time:" + wait + " || result value = " + result+ " data len=" + bean.message.length);

            
							if(wait > 0)
							{
								
							   try {
							    	Thread.sleep(wait);
							   } catch (Exception e) {
							   	LogUtils.e("JetterData audio", "Thread sleep exception!");
								}
							}

						}else
						{
							
							// Frames outside sync are paced to one per delta: with delta 66 and a
							// 20 ms decode, the thread sleeps 46 ms.
							int result = H264Android.getInstance().DecoderNal3(
									bean.message, bean.message.length,null,
									0);

							long end = System.currentTimeMillis() - time;
							long wait = delta - end;
							LogUtils.e("Jetter normal", "send time："
									+ end + " end time:" + wait + " || result value = " + result+ " data len=" + bean.message.length);

            
							if(wait > 0)
							{
								
							   try {
							    	Thread.sleep(wait);
							   } catch (Exception e) {
							   	LogUtils.e("Jetter normal", "Thread sleep exception!");
								}
							}
							
						}

					}else
					{
						SystemClock.sleep(20);
						continue;
					}
				}

			} catch (Exception e)
			{
				// The catch is outside the loop, so any exception ends the thread; the finally
				// logs the flag at exit.
				e.printStackTrace();
			} finally
			{
				LogUtils.d(TAG, "end run DecodeVedioRunnable  :  "
						+ isDecoderVedioThread);
			}
		}

	}


}
