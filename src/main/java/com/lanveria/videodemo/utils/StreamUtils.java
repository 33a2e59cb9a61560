/*
 * Splits a byte stream into length-prefixed packets, where a 4-byte header holds the packet's
 * total length including the header. A packet that arrives incomplete is parked in the shared
 * VideoDataBuffer until a later stream supplies the rest. parseStream2Byte first finishes any
 * parked packet and then hands the remaining bytes to DealNewData, which walks further headers
 * recursively. Both compare each header length with available() to decide whether a packet is
 * whole, split, or followed by more data. Small helpers close streams, drain a stream into an
 * array, and fill or skip exact byte counts.
 */
package com.lanveria.videodemo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class StreamUtils {

	/**
	 * Walks the bytes after a packet, one header at a time. For example, with a header of 100 (96
	 * payload bytes): if 96 bytes are available they are read and dropped, if 200 are available 96
	 * are read and the method recurses on the other 104, and if 50 are available those 50 are
	 * parked with length 100.
	 */
	private static void DealNewData(InputStream input) {
		try {
			if ( input == null )
				return;
			
			input.available();
			byte[] lendata = new byte[4];
			// With fewer than 4 bytes left, the walk ends without touching the parked state.
			if (input.read(lendata) < lendata.length)
				return;
			
			int iPackLen = ProtoBufParser.bytesToInt(lendata,0);
			
			input.available();
			
			int iLen = iPackLen - 4;
			
			if ( iLen  == input.available() ) 
			{
				VideoDataBuffer.getInstance().setDataFin(false);
				LogUtils.e("Parase", "111 Parase Length == " + iLen + " Stream Len== " + input.available() );
				if ( iPackLen > 4 && iPackLen < 10*1024 )
				{
					byte[] temp = new byte[iLen];
					input.read(temp);
				}				
			}
			else if ( iLen < input.available() )
			{
				LogUtils.e("Parase", "222 Parase Length == " + iLen + " Stream Len== " + input.available() );
				if ( iPackLen > 4 && iPackLen < 10*1024 )
				{
					byte[] temp = new byte[iLen];
					input.read(temp);
					DealNewData(input);
				}				
			}
			else if ( iLen > input.available() )
			{
				LogUtils.e("Parase", "333  Parase Length == " + iLen + " Stream Len== " + input.available());
				
				if(  iPackLen > 4 && iPackLen <= 10*1024 )
				{
					VideoDataBuffer.getInstance().setDataFin(true);
					
					byte[] buff = new byte[input.available()];
					input.read(buff);
					
					VideoDataBuffer.getInstance().setDataLength(iPackLen);
					VideoDataBuffer.getInstance().setData(buff);
				}
				else
				{
					VideoDataBuffer.getInstance().setDataFin(false);
				}

			}
		} catch (Exception e) {
			// A failed read leaves no packet half parked.
			VideoDataBuffer.getInstance().setDataFin(false);
		}
	}

	/**
	 * Returns true for null or a successful close, and false only when close throws IOException,
	 * after printing its stack trace.
	 */
	public static boolean closeInputStream(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Same contract as closeInputStream, for output streams.
	 */
	public static boolean closeOutputStream(OutputStream outputStream) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns null for a null stream or one that reports no available bytes. Otherwise it reads to
	 * end of stream in chunks sized by the first available() count, and closes the stream even
	 * when a read throws.
	 */
	public static byte[] parseStream2Array(InputStream inputStream)
			throws IOException {
		if (inputStream == null) {
			return null;
		}
		inputStream.available();
		if (inputStream.available() <= 0)
			return null;
		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] b = new byte[inputStream.available()];
		int len = -1;
		try {
			while ((len = inputStream.read(b)) != -1) {
				outStream.write(b, 0, len);
			}
			LogUtils.e("Parase", "222 Parase Length == " + outStream.toByteArray().length + " Stream Len== 0" );
			return outStream.toByteArray();
		} finally {
			inputStream.close();
		}
	}
	
	/**
	 * Returns bytes only when a parked packet is completed by this stream; whole packets after it
	 * are consumed and a partial one is parked. Every other path, including any exception,
	 * returns null.
	 */
	public static byte[] parseStream2Byte(InputStream input) throws IOException 
	{
		if (input == null)
			return null;

		try
		{
				int iLen = 0;
				input.available();
			
				if( VideoDataBuffer.getInstance().getDataFin() )
				{
					// The stored length includes the header but the parked data does not, so iLen
					// counts 4 bytes more than the stream must still supply. Example: length 1000
					// with 600 parked gives iLen 400, needing 396 bytes. If 100 are available they
					// are appended and the packet stays parked; if 396 are available the 996-byte
					// packet is returned; if 500 are available 396 are read, the packet is
					// returned, and the other 104 go to DealNewData.
					iLen = VideoDataBuffer.getInstance().getDataLength() - VideoDataBuffer.getInstance().getData().length ;
					
					// A parked array longer than its stated length can never be completed, so it
					// is dropped.
					if( iLen < 0 ) {
						VideoDataBuffer.getInstance().setDataFin(false);
						return null;
					}										
					
					if( iLen > input.available() + 4 ) // 还是不完整
					{
						LogUtils.e("Parase", "003 Parase Length == " + iLen + " Stream Len== " + input.available() );
						VideoDataBuffer.getInstance().setDataFin(true);
						
						byte[] buff = new byte[input.available()];
						
						input.read(buff);
						
						VideoDataBuffer.getInstance().setData(ByteUtils.append(VideoDataBuffer.getInstance().getData(),buff));
						
						return null;
					}
					else if( iLen == input.available() + 4 ) // 没有粘包，数据传送完毕
					{
						LogUtils.e("Parase", "001 Parase Length == " + iLen + " Stream Len== " + input.available() );
						VideoDataBuffer.getInstance().setDataFin(false);
						
						byte[] buff = new byte[input.available()];
						
						// 长度等于流剩余长度，数据传送完毕	
						input.read(buff);				
						
						return ByteUtils.append(VideoDataBuffer.getInstance().getData(),buff);
					}
					else if( iLen < input.available() + 4 ) // 拆包
					{
						LogUtils.e("Parase", "002 Parase Length == " + iLen + " Stream Len== " + input.available() );

						byte[] buff = new byte[iLen-4];
						
						input.read(buff);
						
						byte[] packet = ByteUtils.append(VideoDataBuffer.getInstance().getData(),buff);
						VideoDataBuffer.getInstance().setDataFin(false);
						
						// The flag is cleared before this call, so a partial packet that
						// DealNewData parks is still flagged when this method returns.
						DealNewData(input);
						
						return packet;
					}
				}
				else
				{
					// 取得报头读取长度
					byte[] lendata = new byte[4];
					// With nothing parked, the stream must start with a header; fewer than 4 bytes
					// returns null.
					if (input.read(lendata) < lendata.length)
						return null;
					
					int iPackLen = ProtoBufParser.bytesToInt(lendata,0);
					input.available();
					
					int iDataLen = iPackLen - 4;
					
					if(iDataLen > 0 ) {
						// Payloads over 10240 bytes are rejected after logging the header, and
						// nothing past the header is read.
						if ( iDataLen > 10*1024 ) { 
							LogUtils.e("Parase", "09090909 Parase Length ="+ Arrays.toString(lendata) + " ");
							return null ;
						}
						
						if ( iDataLen  == input.available() ) 
						{// 长度等于流剩余长度，数据传送完毕				
							VideoDataBuffer.getInstance().setDataFin(false);
							LogUtils.e("Parase", "1 Parase Length == " + iDataLen + " Stream Len== " + input.available() );
							if ( iPackLen > 4 && iPackLen < 10*1024 )
							{
								byte[] temp = new byte[iDataLen];
								input.read(temp);
							}
							else
							{
								LogUtils.e("Parase", "1 无效数据");
							}
						}
						else if ( iDataLen > input.available() ){
							LogUtils.e("Parase", "3 Parase Length == " + iDataLen + " Stream Len== " + input.available() );
													
							if(  iPackLen > 4 && iPackLen <= 10*1024 )
							{
								VideoDataBuffer.getInstance().setDataFin(true);
								
								byte[] buff = new byte[input.available()];
								input.read(buff);
								
								VideoDataBuffer.getInstance().setDataLength(iPackLen);
								VideoDataBuffer.getInstance().setData(buff);
							}
							else
							{
								VideoDataBuffer.getInstance().setDataFin(false);
							}
						}
						else if ( iDataLen < input.available() ){
							LogUtils.e("Parase", "2 Parase Length == " + iDataLen + " Stream Len== " + input.available() );
							
							if( iPackLen > 4 && iPackLen < 10*1024 )
							{
								byte[] temp = new byte[iDataLen];
								input.read(temp);
								
								DealNewData(input);
							}						
						}
					}				
				}
				
				return null;			
			

		} catch (Exception e) {
			VideoDataBuffer.getInstance().setDataFin(false);
		}
		
		return null;
	}

	/**
	 * Fills buf from its start, each read continuing at offset buf.length - len. End of stream or
	 * any exception ends the loop without signalling, and the unfilled tail is left unchanged.
	 */
	public static void readAll(InputStream input, byte[] buf) throws IOException {
		if (input == null || buf == null) {
			return;
		}
		
		int len = buf.length;
		
		while (len > 0) {
			try {
				int n = input.read(buf, buf.length - len, len);
				if (n < 0) {
					return;
				}
				
				len -= n;
			} catch (Exception e) {
				return;
			}
		}
	}
	
	/**
	 * Skips exactly skip bytes or throws IOException at end of stream. For example, skip 10 with
	 * skip() returning 4 leaves 6 for the next pass, and a zero or negative count does nothing.
	 */
	public static void skipAll(InputStream input, int skip) throws IOException {
		if (input == null) {
			return;
		}
		
		
		// A zero-byte skip is followed by a one-byte read, which tells the end of the stream apart.
		while (skip > 0) {
			long n = input.skip(skip);
			if (n == 0) {
				n = input.read() < 0 ? -1 : 1;
			}
			if (n < 0) {
				throw new IOException("Socket closed.");
			}
			
			skip -= n;
		}
	}
}
