/*
 * Provides a SurfaceView whose surface, once created, is set to RGBA_8888 at a fixed w×h and
 * handed to the H264Android native decoder through one of seven setters chosen by tag. Width,
 * height and tag live in a SurfaceCallBack registered on the holder. ResetSurfaceParams replaces
 * that callback, so the new values apply the next time a surface is created. Size changes after
 * creation have no effect, since surfaceChanged is empty.
 */
package com.lanveria.videodemo.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import h264.com.H264Android;

public class VideoView1 extends SurfaceView {
	public SurfaceHolder mRemoteSurfaceHolder;	
    public SurfaceCallBack mBack;
	public VideoView1(Context context, int w, int h, int tag) {
		super(context);
		InitSurfaceView(w, h, tag);
	}

	public VideoView1(Context context, AttributeSet attrs, int w, int h, int tag) { 
		super(context, attrs);
		InitSurfaceView(w, h,  tag);
	}

	public VideoView1(Context context, AttributeSet attrs, int defStyle, int w, int h, int tag) { 
		super(context, attrs, defStyle);
		InitSurfaceView(w, h, tag);
	}

	private void InitSurfaceView(int w, int h, int tag) {
		mRemoteSurfaceHolder = getHolder();
		mRemoteSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        mBack = new SurfaceCallBack(w, h, tag);       
        mRemoteSurfaceHolder.addCallback(mBack);
	}
	
	/**
	 * Removing the old callback first keeps only one SurfaceCallBack registered, so a later
	 * surfaceCreated does not pass the surface to two decoder setters.
	 */
	public void ResetSurfaceParams(int w, int h, int tag){
		mRemoteSurfaceHolder = getHolder();
		mRemoteSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		if ( mBack != null )
			mRemoteSurfaceHolder.removeCallback(mBack);
		mBack = new SurfaceCallBack(w, h, tag);        
        mRemoteSurfaceHolder.addCallback(mBack);
	}
	
	public class SurfaceCallBack implements SurfaceHolder.Callback {
		public int iW, iH, iTag;
		
		public SurfaceCallBack(int w, int h, int tag) {
			iW = w;
			iH = h;
			iTag = tag;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			holder.setFormat(PixelFormat.RGBA_8888);
			// With a fixed buffer size of w×h, the system scales the surface to the view's
			// on-screen size.
			holder.setFixedSize(iW, iH);
			
			// the tag selects which native decoder surface this view feeds
			switch(iTag)
			{
				case 1:
					H264Android.getInstance().setNativeSurface(holder.getSurface(), iW, iH, 2);	
					break;	
				case 2:
					H264Android.getInstance().setNativeSurfaceExt(holder.getSurface(), iW, iH, 2);
					break;
				case 3:
					H264Android.getInstance().setNativeSurface3(holder.getSurface(), iW, iH, 2);
					break;	
				case 4:
					H264Android.getInstance().setNativeSurface4(holder.getSurface(), iW, iH, 2);
					break;					
				case 5:
					H264Android.getInstance().setNativeSurface5(holder.getSurface(), iW, iH, 2);	
					break;	
				case 6:
					H264Android.getInstance().setNativeSurface6(holder.getSurface(), iW, iH, 2);	
					break;	
				case 7:
					H264Android.getInstance().setNativeSurface7(holder.getSurface(), iW, iH, 2);	
					// Tags outside 1 to 7 match no case, so no decoder receives the surface.
					break;															
			}			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}
}
