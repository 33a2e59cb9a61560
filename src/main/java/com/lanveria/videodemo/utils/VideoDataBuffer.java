package com.lanveria.videodemo.utils;

/**
 * Holds the one packet that StreamUtils has partly received: a flag set while bytes are still
 * owed, the packet's total length including its 4-byte header, and the payload bytes gathered so
 * far. getInstance creates the single shared instance lazily and checks again under mLock before
 * creating it.
 */
public class VideoDataBuffer {

	public static VideoDataBuffer mInstatnce ;
	private static byte[] mLock = new byte[0];
	
	private byte[] data;
	private boolean bNotFinish = false;	
	private int iDataLength = 0;
	
	private VideoDataBuffer()
	{
		bNotFinish = false;
		iDataLength = 0;
	}
	
	public static VideoDataBuffer getInstance() {
		if (mInstatnce == null) {
			synchronized (mLock) {
				if (mInstatnce == null) {
					mInstatnce = new VideoDataBuffer();
				}
			}
		}
		return mInstatnce;
	}
	
	public byte[] getData() {
		return data;
	}

	/**
	 * Returns true while a packet is parked incomplete.
	 */
	public boolean getDataFin() {
		return bNotFinish;
	}

	public int getDataLength() {
		return iDataLength;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setDataFin(boolean fin) {
		this.bNotFinish = fin;
	}

	public void setDataLength(int len) {
		this.iDataLength = len;
	}	
}
