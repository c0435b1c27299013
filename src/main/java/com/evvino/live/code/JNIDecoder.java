/*
 * Splits each length-prefixed video packet into a format block and a compressed payload, starts a
 * native video decoder on the first valid packet, and then decodes each packet into one of three
 * shared bitmaps in turn. decodeVideoFrame builds a short-lived instance per packet: the
 * constructor splits the bytes, and getFormatInfo reads size, dimensions and extradata from the
 * format block. The static counter, bitmap array and CurPlayBackID carry state between calls. The
 * remaining static natives expose audio, echo-processing and video-encode routines from the same
 * libraries.
 */
package com.evvino.live.code;

import android.graphics.Bitmap;

import com.evvino.live.tool.ArrayReader;

public class JNIDecoder{
	/**
	 * Runs once at class initialisation, so every native method below is bound only after all
	 * these libraries load; a missing library makes class initialisation fail.
	 */
	static
	{
		System.loadLibrary("x264");
		System.loadLibrary("mp3lame");

		System.loadLibrary("avutil");
		System.loadLibrary("swscale");
		System.loadLibrary("swresample");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("postproc");
		System.loadLibrary("avfilter");

		System.loadLibrary("ebe");
	}

		
	public native static int startVideoDecode(int width,int height,int bitCount,byte[] extraData,int extraSize); 
	public native static int decodeFrame(int decoderId,byte[] frameBuffer,int frameSize,Bitmap bitmap,int width,int height); 
	public native static int stopVideoDecode(int decoderId); 
	
	private static final int PictureBuffer_Count = 3;
	/**
	 * Counts decoder starts; once it reaches 1, no later packet starts the decoder again.
	 */
	private static int sis=0;
	/**
	 * Index of the bitmap most recently filled; it is updated only after decoding into that slot
	 * returns.
	 */
	public static int CurPlayBackID=0;
	public static Bitmap[] PlayBack = new Bitmap[PictureBuffer_Count];
	
	/**
	 * Returns the start status string for the first valid packet and null for every other packet,
	 * including packets that could not be split. The decoder and the bitmaps take their size from
	 * that first packet only.
	 */
	public static String decodeVideoFrame(byte[] packetBuffer){
		String rs = null;
		JNIDecoder encode = new JNIDecoder(packetBuffer);
		if(encode.format == null || encode.codeData == null)
			return rs;
		if(sis < 1){
			sis++;
			rs = "startVideoDecode " + encode.startVideoDecode(1);
		}
		{
			// Steps round-robin through the bitmaps: from CurPlayBackID 2 the next slot would be
			// 3, which wraps to 0.
			int CurID = CurPlayBackID + 1;
			if(CurID >= PictureBuffer_Count)
				CurID = 0;
			encode.encodeFrame(1, PlayBack[CurID]);
			CurPlayBackID = CurID;
		}	
		return rs;
	}
	
	private String encodeFrame(int codecFrameId,Bitmap mBitmap){
		String rs = "";
		getFormatInfo();
		// Decoder id 1 is fixed, and the target bitmap's own size is passed, not the packet's
		// width and height.
		decodeFrame(1, codeData, CompBytesUsed, mBitmap, mBitmap.getWidth(), mBitmap.getHeight());
		return rs;
	}
	/**
	 * Allocates all three ARGB bitmaps before starting the native decoder, and returns its status
	 * code appended to an empty string.
	 */
	private String startVideoDecode(int codecFrameId){
		String rs = "";
		getFormatInfo();
		for(int i = 0;i < PictureBuffer_Count; ++i)
			PlayBack[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int sta = startVideoDecode(width, height, bitCount, extradata, extradataSize);
		return rs + sta;
	}
	
	
	private int size;
	private int width;
	private int height;
	private int plane;
	private int bitCount;
	private int extradataSize;
	
	private byte[] extradata; 
	private byte[] format;
	private byte[] codeData;
	
	private int totalSize=0;
	private int CompFormatLength=0;
	private int CompBytesUsed=0;
	
	/**
	 * Layout: a two-byte total at 0, the format length in byte 2, a two-byte payload length at 3,
	 * then the format block from offset 5 and the payload right after it. With a format length of
	 * 50 and a payload of 1000, the payload spans offsets 55 to 1054. Any failure, such as a
	 * packet too short for these lengths, leaves format and codeData null.
	 */
	public JNIDecoder(byte[] initData)
	{
		try {
			totalSize= ArrayReader.loadSmallIntForBytes(initData, 0);
			CompFormatLength=initData[2] & 0xFF;
			CompBytesUsed= ArrayReader.loadSmallIntForBytes(initData, 3);
			
			format=new byte[CompFormatLength];
			codeData=new byte[CompBytesUsed];
			
			System.arraycopy(initData, 5, format, 0, CompFormatLength);
			System.arraycopy(initData, 5+CompFormatLength, codeData, 0, CompBytesUsed);
		} catch (Exception e) {
			totalSize=0;
			CompFormatLength=0;
			CompBytesUsed=0;
			format=null;
			codeData=null;
		}
	}
	
	/**
	 * Reads four-byte size, width and height at offsets 0, 4 and 8, and two-byte plane and
	 * bit-count values at 12 and 14. Bytes from offset 40 on become extradata, so a 52-byte block
	 * yields 12 bytes of extradata.
	 */
	private void getFormatInfo(){
		int pos=0;
		size=ArrayReader.loadIntForBytes(format, pos);pos+=4;
		width=ArrayReader.loadIntForBytes(format, pos);pos+=4;
		height=ArrayReader.loadIntForBytes(format, pos);pos+=4;
		plane=ArrayReader.loadSmallIntForBytes(format, pos);pos+=2;
		bitCount=ArrayReader.loadSmallIntForBytes(format, pos);pos+=2;
		
		if(CompFormatLength>40){
			extradataSize=CompFormatLength-40;
			extradata=new byte[extradataSize];
			System.arraycopy(format, 40, extradata, 0, extradataSize);
		}else{
			extradataSize=0;
			extradata=new byte[extradataSize];
		}
	}
	
	
	public native static int audioEncodeBuffer(byte[] bufferMP3,byte[] bufferPCM);
	public native static int initAudioEncode(int codecId,int bitRate,int sampleFmt,int sampleRate,int channels);
	
	public native static int startAudioDecode();
	public native static int decodeAudioBuffer(int decodeId,byte[] bufferSrc,int bufferLen,short[] bufferAudio,int bufferAudioSize); 

	
	public native static int initSpeexEchoMain(int FrameSize,int FilterLength,int sampleRate); 
	public native static int speexFunction(byte[] rec,short[] play,int frameCount); 
	public native static void closeSpeex(); 

	public native static int initVideoEncode(int codecId, int width, int height, int bitRate, int frameRate, int gopSize, int capWidth, int capHeight, int pixFmt, String opts); 
	public native static int videoEncodeFrame(byte[] bufferEncode,byte[] bufferInYUV); 
}
