/*
 * Streams encoded audio and video as an HTTP body. It first issues a GET, and once a response
 * decodes with a valid header tag it stores that header, notifies the main handler and switches to
 * POST. Each tryToWrite pulls one raw frame from each queue, encodes it through JNIDecoder and
 * prefixes a 16-byte frame header. The bytes are packed into 4104-byte packets framed as HTTP
 * chunks, which ffmWriteData sends whenever flushBuffer reports a packet ready.
 */
package com.evvino.live.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evvino.live.code.FFMHeaderDecode;
import com.evvino.live.code.FrameQuery;
import com.evvino.live.code.JNIDecoder;
import com.evvino.live.tool.ArrayReader;

public class FFM_HTTP_Client extends BaseHttpClient{

	public static final int FFM_PACKET_SIZE = 4096;
	public static final int FFM_HEADER_SIZE = 14;
	public static final int FFM_HEADER_LOADED = 0x1001;
	private static final int FLAG_KEY_FRAME = 1;
	private static final int FLAG_DTS = 2;
	private static final int FRAME_HEADER_SIZE = 16;
	
	private String host;
	private String fileName;
	private String FClientAgent;
	private boolean readGetInfo=false;
	
	private FFMHTTPPacket ffmHttpPacket=new FFMHTTPPacket();
	private int offset_FFMData=0;
	private int ffmDataSize=FFM_PACKET_SIZE-FFM_HEADER_SIZE;
	private int audioFrameLen=1152;
	
	private int videoFrameLen=320*240*3/2;
	private boolean needRotateVideo=false;

	private FrameQuery<byte []> query;
	private FrameQuery<byte []> query_line;
	
	private FFMHeaderDecode ffmHeader;
	public FFM_HTTP_Client(Context context, String sURL, Handler mainHandler,
			FrameQuery<byte[]> query, FrameQuery<byte[]> query_line) {
		super(context, sURL, "GET", mainHandler);
		this.query = query;
		this.query_line = query_line;
		this.ffmHeader=null;
	}

	public void setCapSizeFmt(int width, int height, int pixfmt) {
		return;
	}
	
	@Override
	protected void httpBufferReady(byte[] readBuffer) {
		FFMHeaderDecode fm=new FFMHeaderDecode(readBuffer);
		if (fm.checkHeadTag()){
			ffmHeader=fm;
			if (this.getmHandler()!=null){
				Message msg0 = new Message();
				msg0.what = FFM_HEADER_LOADED;
				this.getmHandler().sendMessage(msg0);
			}
			
		}
		if (ffmHeader !=null){
			this.setHttpCmd("POST");
		}
		setReconnect();
	}

	public FFMHeaderDecode getFfmHeader() {
		return ffmHeader;
	}
	
	public void setRotateVideo(boolean rotate){
		needRotateVideo=rotate;
	}
	
	
	private byte[] pullFrame(){
		byte[] t=query.getQ();
    	if (t==null){
    		try {
				// Waits when the queue is empty so tryToWrite does not spin; an interrupt is
				// reported as an I/O error.
				sleep(50);
			} catch (InterruptedException e) {
				setIOErr();
			}    		
    	}
    	return t;
	}
	private byte[] pullLineFrame(){
		return query_line.getQ();
	}

	public class FFMHTTPPacket{
		/**
		 * Layout: bytes 0-5 hold the chunk size text, 6-7 the tag, 8-9 the unused byte count,
		 * 10-17 the timestamp and 18-19 the first frame offset; the payload runs from 20 to 4101,
		 * then CRLF, so bytes 6 to 4101 are exactly the 0x1000 bytes the chunk header announces.
		 */
		private byte[] buffer=new byte[FFM_PACKET_SIZE+8];
		private int ffmPacketSize;
		private int ffmPacketPose;
		private int ffmFrameOffset=0;
		private long ffmPacketDts=0;
		private boolean firstPack;
		int sendIndex=0;
		int sendLen=buffer.length;
		
		public FFMHTTPPacket(){
			// HTTP chunk header "1000\r\n" followed by the "fm" packet tag
			buffer[0]='1';
			buffer[1]='0';
			buffer[2]='0';
			buffer[3]='0';
			buffer[4]=0x0D;
			buffer[5]=0x0A;
			buffer[6]='f';
			buffer[7]='m';
			buffer[8]=0;
			buffer[9]=0;
			buffer[buffer.length-2]=0x0D;
			buffer[buffer.length-1]=0x0A;
			ffmPacketSize=buffer.length-2;
			ffmPacketPose=6+2+4+8;
			ffmFrameOffset=0;
			firstPack=true;
		}
		
		public int appendData(byte[] b,int bpos,int leftSize){
			int ll=ffmPacketSize-ffmPacketPose;
			if (ll>leftSize){
				ll=leftSize;
			}
			System.arraycopy(b, bpos, buffer, ffmPacketPose, ll);
			ffmPacketPose=ffmPacketPose+ll;
			return ll;
		}
		
		public void setOffset(){
			if (ffmFrameOffset==0){
				// Only the first frame header in a packet is recorded, as an offset from byte 6; a
				// header at the payload start gives 20-6=14. A packet with no header start keeps
				// the previous timestamp.
				ffmFrameOffset=ffmPacketPose-6;
				ffmPacketDts=System.currentTimeMillis();
			}
		}
		
		// shrinks the chunk to a multiple of 256 bytes when enough of the packet is unused
		void fitFillSize(){
			int n1=ffmPacketSize-ffmPacketPose;
			int n2=0;
			// n2 counts the 256-byte blocks covering the used bytes; e.g. position 700 gives n1
			// 3402 and n2 3, so sending from index 1 yields chunk size "300", 768 data bytes and
			// CRLF, 775 bytes in all. Keeping n2 below 16 keeps it one hex digit and leaves the
			// final CRLF untouched.
			if (n1>=256 && (ffmPacketSize-n1-1)/256+1<16){
				n2=ffmPacketSize-n1-1;
				n2=n2/256+1;
				if (n2 <10){
					buffer[1]=(byte) (n2+'0');
				}else{
					buffer[1]=(byte) (n2-10+'A');
				}
				buffer[6]='k';
				buffer[7]=buffer[1];
				buffer[6+256*n2]=0x0D;
				buffer[7+256*n2]=0x0A;
				sendIndex=1;
				sendLen=7+256*n2;
			}else{
				buffer[1]='0';
				buffer[6]='f';
				buffer[7]='m';
				sendIndex=0;
				sendLen=buffer.length;
			}
			ArrayReader.saveNetSmallIntToBytes(buffer,n1, 8);
			ArrayReader.saveNetLongToBytes(buffer, ffmPacketDts, 10);
		}
		
		public boolean flushBuffer(boolean headFrame, boolean isAudio){
			// Header writes never flush early, which keeps a frame header next to its data; other
			// writes flush once fewer than 1500 bytes remain, and audio data flushes after every
			// append.
			if (ffmPacketPose>=ffmPacketSize || (!headFrame && ffmPacketPose>ffmPacketSize-1500) || isAudio){
				int h=0;
				fitFillSize();
				h=ffmFrameOffset;
				if (firstPack){
					// The high bit marks the first packet since construction.
					h=h|0x8000;
					firstPack=false;
				}
				buffer[18]=(byte)((h >>8)&0x0FF);
				buffer[19]=(byte)(h&0x0FF);
				ffmFrameOffset=0;
				ffmPacketPose=6+2+4+8;
				return true;
			}
			return false;
		}
		
		public byte[] getBuffer(){
			return buffer;
		}
	}
	
	private void ffmWriteData(byte[] b,int pos,boolean headFrame, boolean isAudio){
		int bsize=pos;
		int bpos=0;
		if (headFrame) ffmHttpPacket.setOffset();
		
		while (bsize>0){
			int ll=ffmHttpPacket.appendData(b, bpos, bsize);
			bpos+=ll;
			bsize-=ll;
			if (ffmHttpPacket.flushBuffer(headFrame, isAudio)){
				sendBuffer(ffmHttpPacket.getBuffer(),ffmHttpPacket.sendIndex,ffmHttpPacket.sendLen);
			}
		}
	}

	private void encodeFrameReady(byte[] frameData, int dataSize,byte streamID,boolean headOfVideo){
    	byte[] headB=new byte[FRAME_HEADER_SIZE];
    	byte fl=0;
    	long dtsL;
    	if (headOfVideo) fl=FLAG_KEY_FRAME;
    	dtsL=0;
    	headB[0]=streamID;
    	headB[1]=fl;
    	// Frame header: stream id, key flag, a 24-bit size with its high byte first, fixed bytes,
    	// then an 8-byte timestamp left at 0.
    	headB[2]=(byte)((dataSize>>16)&0x0FF);
    	headB[3]=(byte)((dataSize>>8)&0x0FF);
    	headB[4]=(byte)(dataSize&0x0FF);
    	headB[5]=(byte)0;
    	headB[6]=3;
    	headB[7]=-24;
    	ArrayReader.saveNetLongToBytes(headB, dtsL, 8);
		ffmWriteData(headB, FRAME_HEADER_SIZE,true, false);
		ffmWriteData(frameData, dataSize, false, streamID==1?true:false);
	}
	
	private void encodeFrame(byte[] frame){
    	byte[] outF=new byte[frame.length];
    	byte streamID=0;
    	int encodedLen=0;
    	boolean iframe=true;
		if (frame.length==videoFrameLen){
			encodedLen=JNIDecoder.videoEncodeFrame(outF, frame);
    		if (encodedLen<=0) return;
    		// A set 0x08000000 bit marks a key frame; e.g. 0x08001234 is a key frame of 0x1234
    		// bytes. Frames whose size matches neither the video nor the audio size are dropped.
    		if ((encodedLen & 0x08000000) !=0 ){
    			iframe=true;
    		}else{
    			iframe=false;
    		}
		}else if (frame.length==audioFrameLen){
			encodedLen=JNIDecoder.audioEncodeBuffer(outF, frame);
			streamID=1;
    		if (encodedLen<=0) return;
		}else return;
		// the low 24 bits carry the encoded length
		encodedLen=encodedLen & 0x00FFFFFF;
		encodeFrameReady(outF, encodedLen, streamID, iframe);
	}

	@Override
	protected void tryToWrite(){
		handleAVData();
		handleLineData();
	}
	
	private void handleLineData(){
		byte[] t3;
		t3=pullLineFrame();
    	// Line frames go out unencoded as stream 126 and are always flagged as key frames.
    	if (t3 !=null) encodeFrameReady(t3,t3.length,(byte)126, true);
    	return;
	}
	
	private void handleAVData(){
		byte[] t3;
		t3=pullFrame();
    	if (t3 !=null) encodeFrame(t3);
    	return;
	}
	
}
