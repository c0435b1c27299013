/*
 * Reassembles a streamed FLV-style HTTP response into tags and dispatches each one to the decoder
 * and to the UI Handler. Incoming chunks are appended to one growing array. A chain of read steps
 * then walks the stream header once, and each tag's 11-byte header, payload and 4-byte trailer,
 * all moving a shared offset cursor. Each step is guarded by a flag, so a tag split across chunks
 * resumes where it stopped. When a tag is complete, its type selects audio, video, board or
 * message handling; the consumed bytes are then dropped and the cursor returns to zero.
 */
package com.evvino.live.socket;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evvino.application.App;
import com.evvino.common.Operation_Head;
import com.evvino.common.Point_Operation;
import com.evvino.live.code.VideoAudioDecoder;
import com.evvino.live.tool.ArrayReader;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FLV_HTTP_Client extends BaseHttpClient {

	/**
	 * Tag type constants such as FLV_TAG_TYPE_AUDIO, VIDEO and BOARD are matched against the
	 * header type byte, and the TEXT_* and other tag codes also serve as Message.what values sent
	 * to the Handler.
	 */
	public static final int AMF_DATA_TYPE_ARRAY = 10;
	public static final int AMF_DATA_TYPE_BOOL = 1;
	public static final int AMF_DATA_TYPE_DATE = 11;
	public static final int AMF_DATA_TYPE_LONG_STRING = 12;
	public static final int AMF_DATA_TYPE_MIXEDARRAY = 8;
	public static final int AMF_DATA_TYPE_NULL = 5;
	public static final int AMF_DATA_TYPE_NUMBER = 0;
	public static final int AMF_DATA_TYPE_OBJECT = 3;
	public static final int AMF_DATA_TYPE_OBJECT_END = 9;
	public static final int AMF_DATA_TYPE_REFERENCE = 7;
	public static final int AMF_DATA_TYPE_STRING = 2;
	public static final int AMF_DATA_TYPE_UNDEFINED = 6;
	public static final int AMF_DATA_TYPE_UNSUPPORTED = 13;
	public static final int FLV_CODECID_AAC = 2;
	public static final int FLV_CODECID_H264 = 0;
	public static final int FLV_CODECID_MPEG4 = 1;
	public static final int FLV_TAG_TYPE_100EMSG = 1;
	public static final int FLV_TAG_TYPE_ACTIVE = 2;
	public static final int FLV_TAG_TYPE_AUDIO = 8;
	public static final int FLV_TAG_TYPE_BOARD = 4;
	public static final int FLV_TAG_TYPE_CONTROL = 3;
	public static final int FLV_TAG_TYPE_META = 18;
	public static final int FLV_TAG_TYPE_Speaker_FFM = 7;
	public static final int FLV_TAG_TYPE_TEXT_Admin_UserLeave = 15;
	public static final int FLV_TAG_TYPE_TEXT_HandNotice = 19;
	public static final int FLV_TAG_TYPE_TEXT_Line = 20;
	public static final int FLV_TAG_TYPE_TEXT_MESSAGE = 11;
	public static final int FLV_TAG_TYPE_TEXT_PPT = 12;
	public static final int FLV_TAG_TYPE_TEXT_RSLogIN = 16;
	public static final int FLV_TAG_TYPE_TEXT_RSLogOut = 17;
	public static final int FLV_TAG_TYPE_TEXT_UserDown_Notice = 14;
	public static final int FLV_TAG_TYPE_TEXT_UserUp_Notice = 13;
	public static final int FLV_TAG_TYPE_USER_DOWN = 10;
	public static final int FLV_TAG_TYPE_VIDEO = 9;

	private String KEYFRAMES_TAG = "keyframes";
	private String KEYFRAMES_TIMESTAMP_TAG = "times";
	private String KEYFRAMES_BYTEOFFSET_TAG = "filepositions";
	/**
	 * Progress flags for the read chain; a true flag means that stage of the current tag is
	 * already consumed and must not advance offset again.
	 */
	private boolean isValidFLVHeader = false;
	private boolean isValidPacketHeader = false;
	private boolean isValidPacket = false;
	private boolean isValidFinish = false;
	/**
	 * All bytes received but not yet discarded; offset indexes into this array, and resetData
	 * trims the front after each finished tag.
	 */
	private  byte[] totalData   = new byte[0];
	private static final int PACKET_HEADER_LEN = 11;
	private FLVHead flvHead;
	/**
	 * Read cursor into totalData, shared by every read step; after a full tag it points just past
	 * the 4-byte trailer.
	 */
	private int offset;
	private FLVDataHead dataHead;
	private byte[] handleBuf  = new byte[0];

	
	int FLVCCFlags;                
	byte FLVHeaderBuffer[];        
	int FLVHeaderBufferSize = 0;     
	int FVideoCodecId = 0;             
	int FFrameCount = 0;               
	int FWidth = 320;                    
	int FHeight = 240;                   
	byte FPFLVBuffer[] = null;           
	int FFLVBufferSize = 0;            
	int FFLVBufferPos = 0;              
	int FAudioCodecId;            
	int FAudioSampleRate;            
	int FAudioSampleSize;          
	int FStereo;                  
	Object FMsgBufferReady;     

	
	private int videoID;
	int FLVState = 0;
	
	/**
	 * The videoID given here selects which decoder channel audio and video tags go to and which
	 * level meter is reported.
	 */
	public FLV_HTTP_Client(Context context, String url,Handler mHandler,int videoID) {
		super(context, url, "GET", mHandler);
		FVideoCodecId = 0; 
		FAudioCodecId = 0; 
		this.videoID = videoID;
	}

	/**
	 * This constructor leaves videoID at its default 0.
	 */
	public FLV_HTTP_Client(String host, String method, int port, Handler mHandler,String file) {
		super(host, method, mHandler, port, file);
		FVideoCodecId = 0; 
		FAudioCodecId = 0; 
	}
	
	
	private int getvideoID(String Url){
		int videoID = -2;
		
		String url = Url; 
		 if (url.toLowerCase(Locale.getDefault()).startsWith("http://")){
			   url = url.substring(7);
		 }
		
		String url_str[] = url.split("/");
		
		if(url_str.length>5){
			videoID =  Integer.parseInt(url_str[4]); 
		} 
		
		return videoID;
	}
	
	
	@Override
	protected void httpBufferReady(byte[] buffer) {
		  // Grows the buffer by copying: a 30-byte backlog plus a 10-byte chunk gives a new
		  // 40-byte array with the chunk at index 30, so offset stays valid across calls.
		  byte[] consume = totalData;
		  byte[] newBuf = new byte[totalData.length + buffer.length];
          System.arraycopy(consume, 0, newBuf, 0, consume.length);
          System.arraycopy(buffer, 0, newBuf, consume.length, buffer.length);
          this.totalData = newBuf;

          // read header and every complete packet in the buffer
          while (readFLVHeader(totalData) && readPacketHeader(totalData) && readPacketData(totalData) && readFinish(totalData)) {
                  // Runs only after all four steps succeeded for one tag; resetData must follow so
                  // that the next tag's steps start from a trimmed buffer at offset 0.
                  parsePacketType(totalData);
                  resetData();
          }
	}
	
	
	/**
	 * Clears only the per-tag flags; isValidFLVHeader stays set, so the stream header is consumed
	 * once for the whole connection.
	 */
	public void defaultStatus() {
		this.isValidPacketHeader = false;
		this.isValidPacket = false;
		this.isValidFinish = false;
		this.handleBuf = new byte[0];
	}

	private void resetData() {
		defaultStatus();
		byte[] consume = this.totalData;
		// Drops the consumed prefix: with 100 buffered bytes and offset 48, the 52 remaining bytes
		// move to index 0.
		byte[] newBuf = new byte[this.totalData.length - offset];
		System.arraycopy(consume, offset, newBuf, 0, this.totalData.length - offset);
		this.totalData = newBuf;
		offset = 0;
	}
	
	/**
	 * Runs when offset sits just past the trailer, so offset-4-size is where the payload starts: a
	 * 20-byte payload after a 13-byte stream header and an 11-byte tag header ends at offset 48,
	 * and 48-4-20 = 24.
	 */
	private void parsePacketType(byte[] buffer) {
		int type = dataHead.type;
		switch (type) {
		case FLV_TAG_TYPE_100EMSG:
		case FLV_TAG_TYPE_ACTIVE:
		case FLV_TAG_TYPE_CONTROL:
		{
			int size_msg            = dataHead.size;
			int timestamp_msg       = dataHead.timeStamp;
			int flag_offset_msg     = offset-4-size_msg;
			// message payload: 4-byte length followed by the serialized message
			byte[] msgBuf = new byte[buffer.length - flag_offset_msg - 4];
			// The copy runs to the end of the whole buffer, and the 4-byte length read next tells
			// recieveBuffer how many of these bytes belong to the message.
			System.arraycopy(buffer, flag_offset_msg + 4, msgBuf, 0, msgBuf.length);
			int msgSize = ArrayReader.loadIntForBytes(buffer, flag_offset_msg);
			BaseMessage msg = BaseMessage.recieveBuffer(msgBuf, msgSize);
			
			byte[] body = msg.getBody();
			
			// 36 bytes is the smallest body that holds the 16-byte line header plus one 20-byte
			// point record read by handleLineInfo.
			if (body.length >= 36) {
				handleLineInfo(body);
			}
			
			// The MAC property names the action; each branch below copies its own properties into
			// a Bundle and posts it under a matching what code, and an action matching no branch
			// posts nothing.
			String action = msg.getProperty("MAC");
			if (action.equals("UserUp_Notice")) {
				String uid = msg.getProperty("UID");
				String vid = msg.getProperty("VID");
				
				Bundle data1 = new Bundle();
				data1.putString("UID", uid);
				data1.putString("VID", vid);
				Message msg1 =new Message();
				msg1.setData(data1);
				msg1.what =FLV_TAG_TYPE_TEXT_UserUp_Notice;
				getmHandler().sendMessage(msg1);
			} else if (action.equals("UserDown_Notice")) {
				String uid = msg.getProperty("UID");
				String vid = msg.getProperty("VID");
				
				Bundle data1 = new Bundle();
				data1.putString("UID", uid);
				data1.putString("VID", vid);
				Message msg1 =new Message();
				msg1.setData(data1);
				msg1.what =FLV_TAG_TYPE_TEXT_UserDown_Notice;
				getmHandler().sendMessage(msg1);
			} else if (action.equals("Speaker_FFM")) {
				String vffm = msg.getProperty("VFFM");
				
				Bundle data1 = new Bundle();
				data1.putString("VFFM", vffm);
				// isSelf is true only when the message UID equals the local user id from App as a
				// decimal string.
				if(msg.getProperty("UID").equals("" + App.app.getUserID())) data1.putBoolean("isSelf", true);
				else data1.putBoolean("isSelf", false);
				
				Message msg1 =new Message();
				msg1.setData(data1);
				msg1.what =FLV_TAG_TYPE_Speaker_FFM;
				getmHandler().sendMessage(msg1);
			} else if (action.equals("TextMessage")) {
				// The Text property arrives as hex digits of GBK bytes; decode turns it into a
				// string before the pattern is applied.
				String judge = decode(msg.getProperty("Text"));
				String text = null;
				// Group 1 is everything after a \lang<number> control word and two further
				// backslash words, up to the last backslash word of two or more letters; nothing
				// is posted when there is no match.
				Pattern pattern = Pattern.compile("\\\\lang[0-9]+\\\\[0-9a-z]+\\\\[0-9a-z]+\\s*([\\s\\S]*)(\\\\[a-zA-Z]{2,})");
				Matcher matcher = pattern.matcher(judge);
				if(matcher.find())
				{
					text = matcher.group(1);
					// replace each \'xx\'xx escape with the GBK character it encodes
					pattern = Pattern.compile("\\\\\\'[0-9a-zA-Z]{2}\\\\\\'[0-9a-zA-Z]{2}");
					matcher = pattern.matcher(text);
					while (matcher.find()) {
						// Each match such as \'b0\'a1 loses its quotes and backslashes to become
						// b0a1, which hex2Byte turns into two bytes decoded together as GBK.
						String x = matcher.group();
						x = x.replaceAll("'", "");
						x = x.replaceAll("\\\\", "");
						String yy = null;
						try {
							yy = new String(hex2Byte(x),"GBK");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Only the first match is replaced, then a new matcher is built on the
						// changed text, so later escapes are found in the updated string.
						text = matcher.replaceFirst(Matcher.quoteReplacement(yy));
						matcher = pattern.matcher(text);
					}
					if (text.endsWith("\r\n")) {
						text = text.substring(0, text.length() - 2);
					}
					String uid = msg.getProperty("UID");
					Bundle data1 = new Bundle();
					data1.putString("UID", uid);
					data1.putString("Text", text);
					Message msg1 =new Message();
					msg1.setData(data1);
					msg1.what =FLV_TAG_TYPE_TEXT_MESSAGE;
					getmHandler().sendMessage(msg1);
				}
			} else if (action.equals("ConBook")) {
				String webVisible = msg.getProperty("WebVisible");
				String uid = msg.getProperty("UID");
				String url_img = msg.getProperty("Page_Url");
				String url_web = msg.getProperty("Link_Url");
				String bookFileName = msg.getProperty("BookFileName");
				String bookID = msg.getProperty("BookID");
				String bookWavStart = msg.getProperty("BookWavStart");
				String homeworkID = msg.getProperty("HomeworkID");
				String languageID = msg.getProperty("LanguageID");
				String listFileID = msg.getProperty("ListFileID");
				String listFileName = msg.getProperty("ListFileName");
				String mac = msg.getProperty("MAC");
				String panelID = msg.getProperty("PanelID");
				Bundle data1 = new Bundle();
				data1.putString("UID", uid);
				data1.putString("Page_Url", url_img);
				data1.putString("Link_Url", url_web);
				data1.putString("WebVisible", webVisible);
				data1.putString("BookFileName", bookFileName);
				data1.putString("BookID", bookID);
				data1.putString("BookWavStart", bookWavStart);
				data1.putString("HomeworkID", homeworkID);
				data1.putString("LanguageID", languageID);
				data1.putString("ListFileID", listFileID);
				data1.putString("ListFileName", listFileName);
				data1.putString("MAC", mac);
				data1.putString("PanelID", panelID);
				Message msg1 =new Message();
				msg1.setData(data1);
				msg1.what =FLV_TAG_TYPE_TEXT_PPT;
				getmHandler().sendMessage(msg1);
			} else if (action.equals("Admin_UserLeave")) {
				Message msg1 =new Message();
				msg1.what =FLV_TAG_TYPE_TEXT_Admin_UserLeave;
				getmHandler().sendMessage(msg1);
			} else if (action.equals("RSLogIN")) {
				String UserID              =msg.getProperty("UID"); 
				String UserName            =msg.getProperty("UName");
				String UserNickName        =msg.getProperty("UNick");
				String UserIconId          =msg.getProperty("UIconId");
				String UserIconNo          =msg.getProperty("UIcon");
				String UserCityName        =msg.getProperty("UCity");
				String UserOutIP           =msg.getProperty("UIP");    
				String UserOutPort         =msg.getProperty("UPort");       
				String UserServerID        =msg.getProperty("USID");    
				String UserMsgListHandle   =msg.getProperty("UMH");     
				String UserGroupID         =msg.getProperty("GID");   
				String IsVIP               =msg.getProperty("ISVIP");
				Bundle data1 = new Bundle();
				data1.putString("UserID", UserID);
				data1.putString("UserName", UserName);
				data1.putString("UserNickName", UserNickName);
				data1.putString("UserIconId", UserIconId);
				data1.putString("UserIconNo", UserIconNo);
				data1.putString("UserCityName", UserCityName);
				data1.putString("UserOutIP", UserOutIP);
				data1.putString("UserOutPort", UserOutPort);
				data1.putString("UserServerID", UserServerID);
				data1.putString("UserMsgListHandle", UserMsgListHandle);
				data1.putString("UserGroupID", UserGroupID);
				data1.putString("IsVIP", IsVIP);
				Message msg1 =new Message();
				msg1.setData(data1);
				msg1.what =FLV_TAG_TYPE_TEXT_RSLogIN;
				getmHandler().sendMessage(msg1);
			} else if (action.equals("RSLogOut")) {
				String UserID = msg.getProperty("UID");
				
				Bundle data1 = new Bundle();
				data1.putString("UserID", UserID);
				Message msg1 =new Message();
				msg1.setData(data1);
				msg1.what =FLV_TAG_TYPE_TEXT_RSLogOut;
				getmHandler().sendMessage(msg1);
			} else if (action.equals("HandNotice")) {
				String uid = msg.getProperty("UID");
				Bundle data2 = new Bundle();
				data2.putString("UID", uid);
				Message msg2 =new Message();
				msg2.setData(data2);
				msg2.what =FLV_TAG_TYPE_TEXT_HandNotice;
				getmHandler().sendMessage(msg2);
			}
			break;
		}
		case FLV_TAG_TYPE_BOARD:
		{
			int size4               = dataHead.size;    
			// Board tags use the same payload start rule as the other tag types and are decoded
			// under the fixed id 5 rather than videoID.
			int flag_offset4        = offset-4-size4; 
			
			VideoAudioDecoder.VideoBoardHead boardFrame = 
					new VideoAudioDecoder.VideoBoardHead(buffer, flag_offset4, size4);
			
			VideoAudioDecoder.decodeVideoFrame(5L, boardFrame);
			
			Message msg4 =new Message();
			msg4.what =FLV_TAG_TYPE_BOARD;
			getmHandler().sendMessage(msg4);
			
			break;
		}
		case FLV_TAG_TYPE_AUDIO:
		{
			int size1               = dataHead.size;    
			int flag_offset1        = offset-4-size1; 
			// The first payload byte is passed on separately as the audio flag, and only the
			// remaining size-1 bytes are copied as sample data.
			int flag1               = buffer[flag_offset1];
			flag_offset1            = flag_offset1+1;
			size1                   = size1-1;

			byte[] newData1 = new byte[size1];
			System.arraycopy(buffer, flag_offset1, newData1, 0,size1);
			
			VideoAudioDecoder.decodAudioFrame(videoID, newData1, flag1);
			 
			// The level reported depends on the channel: videoID 1 uses getDb_T and every other id
			// uses getDb_S.
			double db_sub = (videoID == 1 ? VideoAudioDecoder.getDb_T():VideoAudioDecoder.getDb_S());
			
			Bundle data = new Bundle();
			data.putByteArray("data", newData1);
			data.putInt("videoID", videoID);
			data.putDouble("DB", db_sub);
			Message msg =new Message();
			msg.setData(data);
			msg.what =FLV_TAG_TYPE_AUDIO;
			getmHandler().sendMessage(msg);
			
			break;
		}
		case FLV_TAG_TYPE_VIDEO:
		{
			int size2               = dataHead.size;    
			int timestamp2          = dataHead.timeStamp;
			int flag_offset2        = offset-4-size2; 
			
			VideoAudioDecoder.VideoBoardHead videoFrame = 
					new VideoAudioDecoder.VideoBoardHead(buffer, flag_offset2, size2, 320, 240);
			
			// A frame whose data is null is neither decoded nor posted.
			if (videoFrame.getData() !=null) {
				VideoAudioDecoder.decodeVideoFrame(videoID, videoFrame);
				
				Bundle data2 = new Bundle();
				data2.putByteArray("data", videoFrame.getData());
				data2.putInt("videoID", videoID);
				
				Message msg2 =new Message();
				msg2.setData(data2);
				msg2.what =FLV_TAG_TYPE_VIDEO;
				getmHandler().sendMessage(msg2);
			}
			
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Parses a 16-byte header of four ints, then 20-byte point records (2+2+8+2+2+4), posting them
	 * with videoID under the line what code.
	 */
	private void handleLineInfo(byte[] body) {
		
		
		int offset_line = 0;
		Operation_Head line_head = new Operation_Head();
		line_head.PageWide = ArrayReader.loadIntForBytes(body, offset_line);
		offset_line += 4;
		line_head.WorkTime1 = ArrayReader.loadIntForBytes(body, offset_line);
		offset_line += 4;
		line_head.WorkTime2 = ArrayReader.loadIntForBytes(body, offset_line);
		offset_line += 4;
		line_head.Count = ArrayReader.loadIntForBytes(body, offset_line);
		offset_line += 4;
		
		ArrayList<Point_Operation> line = new ArrayList<Point_Operation>();
		// Stops at Count or when fewer than 20 bytes remain, so a 56-byte body claiming Count 5
		// yields only (56-16)/20 = 2 points.
		for (int i = 0; i < line_head.Count && offset_line + 20 <= body.length; i++) {
			
			Point_Operation operation = new Point_Operation();
			operation.ToolID = ArrayReader.loadSmallIntForBytes(body, offset_line);
			offset_line += 2;
			operation.OperationID = ArrayReader.loadSmallIntForBytes(body, offset_line);
			offset_line += 2;
			operation.workTime = ArrayReader.loadDoubleDateForBytes(body, offset_line);
			offset_line += 8;
			operation.x = ArrayReader.loadSmallIntForBytes(body, offset_line);
			offset_line += 2;
			operation.y = ArrayReader.loadSmallIntForBytes(body, offset_line);
			offset_line += 2;
			operation.Parameter1 = ArrayReader.loadIntForBytes(body, offset_line);
			offset_line += 4;
			line.add(operation);
		}
		
		Message msg_line =new Message();
		msg_line.what =FLV_TAG_TYPE_TEXT_Line;
		Bundle bundle_line = new Bundle();
		bundle_line.putSerializable("head", line_head);
		bundle_line.putInt("videoID", videoID);
		bundle_line.putParcelableArrayList("line", line);
		msg_line.setData(bundle_line);
		getmHandler().sendMessage(msg_line);
	}

	private static String hexString="0123456789ABCDEF";
	/**
	 * Expects an even number of hex digits; each pair is prefixed with 0x for Integer.decode, so
	 * "b0a1" gives the bytes 0xB0 and 0xA1 (-80 and -95 as signed bytes).
	 */
	public static byte[] hex2Byte(String in) {
		if (in == null) {
			return null;
		}
			int len = in.length();
			String out = "0x";
			byte[] ret = new byte[len / 2];
			for (int i = 0; i < len; i+=2) {
				out = "0x";
				out += in.substring(i, i+2);
				ret[i / 2] = Integer.decode(out).byteValue();
			}
		return ret;

	}
	/**
	 * Reads digit pairs as high and low nibbles looked up in the uppercase table, e.g. "41" gives
	 * 4<<4|1 = 0x41, then decodes the bytes as GBK; on an encoding failure it returns the empty
	 * string.
	 */
	public static String decode(String bytes) {
	    String ret="";

	    ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length()/2);
	    for (int i=0;i<bytes.length();i+=2){
	        baos.write((hexString.indexOf(bytes.charAt(i))<<4 |hexString.indexOf(bytes.charAt(i+1))));
	    }
	    try {
			ret = new String(baos.toByteArray(),"GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Concatenates each char's decimal code with no separator, so "AB" gives "6566".
	 */
	public static String StringToA(String content){
		String result = "";
		int max = content.length();
		for (int i = 0; i < max; i++) {
			char c = content.charAt(i);
			int b = (int) c;
			result = result + b;
		}
		return result;
    }
	
	/**
	 * Needs 4 bytes past the payload; it reads the trailing size field and moves offset past it so
	 * that offset ends at the tag boundary.
	 */
	private boolean readFinish(byte[] buffer) {
		if (!isValidFinish) {
			if (buffer.length >= offset + 4) {
				isValidFinish = true;
			} else {
				isValidFinish = false;
			}

			if (isValidFinish) {
				int finish2 = ArrayReader.loadIntForBytes(buffer, offset);
				offset += 4;
				if (finish2 == dataHead.size + PACKET_HEADER_LEN) {
				}
			}
		}
		return isValidFinish;
	}

	/**
	 * Waits until the whole payload named by the header size is buffered, then copies it into
	 * handleBuf and advances offset by that size.
	 */
	private boolean readPacketData(byte[] buffer) {
		if (!isValidPacket) {
			int dataSize = dataHead.size;
			if (buffer.length >= offset + dataSize) {
				isValidPacket = true;
			} else {
				isValidPacket = false;
			}

			if (isValidPacket) {
				byte[] consume = new byte[dataSize];
				System.arraycopy(buffer, offset, consume, 0, dataSize);
				offset += dataSize;
				handleBuf = consume;
			}
		}
		return isValidPacket;
	}

	/**
	 * Requires 13 bytes: the 9-byte stream header plus the first 4-byte previous-tag size.
	 */
	private boolean readFLVHeader(byte[] buffer) {
		flvHead = new FLVHead();
		if (!isValidFLVHeader) {
			// 9-byte FLV header followed by the first 4-byte previous tag size
			if (buffer.length >= offset + 13) {
				isValidFLVHeader = true;
			} else {
				isValidFLVHeader = false;
			}

			if (isValidFLVHeader) {
				flvHead.name = Arrays.copyOf(buffer, 4);
				// The 13 bytes are skipped only when the first three bytes are the FLV signature;
				// without it the flag is still set and offset stays put.
				if (flvHead.name[0] == 0x46 && flvHead.name[1] == 0x4c && flvHead.name[2] == 0x56) {
					offset += 13;
				}
			}
		}
		return isValidFLVHeader;
	}

	/**
	 * Reads an 11-byte tag header: 1 type byte, a 3-byte big-endian size, a 4-byte timestamp via
	 * ArrayReader and 3 skipped bytes, giving 1+3+4+3 = 11.
	 */
	private boolean readPacketHeader(byte[] buffer) {
		if (!isValidPacketHeader) {
			if (buffer.length >= offset + PACKET_HEADER_LEN) {
				isValidPacketHeader = true;
			} else {
				isValidPacketHeader = false;
			}

			if (isValidPacketHeader) {
				int type = ArrayReader.loadByteForBytes(buffer, offset);
				offset += 1;
				int size = readIntegerBytesData(buffer, 3, offset);
				offset += 3;
				int dts = ArrayReader.loadIntForBytes(buffer, offset);
				offset += 4;
				// skip the stream id
				offset += 3;
				FLVDataHead head = new FLVDataHead();
				head.type = type;
				head.size = size;
				head.timeStamp = dts;
				dataHead = head;
			}
		}
		return isValidPacketHeader;
	}

	/**
	 * Builds an unsigned big-endian value from intLen bytes; bytes 00 01 2C give (1<<8)|0x2C =
	 * 300.
	 */
	int readIntegerBytesData(byte[] buffer, int intLen, int offset) {
		int data = 0;
		for (int i = 0; i < intLen; i++) {
			byte bt = buffer[offset];
			offset++;
			data = data << 8 | bt & 0xFF;
		}
		return data;
	}
	
	class FLVHead {
		byte[] name;
		int flags;
		byte[] skip;
		byte[] offset;
	}
	/**
	 * Header of the current tag; type, size and timeStamp are filled by readPacketHeader, and
	 * parsePacketType reads them.
	 */
	class FLVDataHead {
		int type;
		int reserved;
		int size;
		int timeStamp;
		int tag;

		@Override
		public String toString() {
			return "type=" + type + ",size=" + size + "timesTamp=" + timeStamp + ",reserved=" + reserved;
		}
	}

	/**
	 * Locates the payload the same way as parsePacketType: a 4-byte total length comes first, then
	 * a 4-byte block size, then the content decoded as UTF-8.
	 */
	public void parseOtherData(byte[] buffer) {
		int dataSize = dataHead.size;
		int off = offset;
		int flag_offset5 = off - 4 - dataSize;
		
		int count_str = ArrayReader.loadIntForBytes(buffer, flag_offset5);
		flag_offset5 += 4;
		
		dataSize -= 4;
		// The total length must be positive and no larger than the buffer length minus 4 before
		// anything further is read.
		if (count_str > 0 && count_str <= buffer.length - 4) {
			
			int size_jb = ArrayReader.loadIntForBytes(buffer, flag_offset5);
			flag_offset5 += 4;
			dataSize -= 4;
			
			// A block size below 30 counts as zero, so count_str 50 with size_jb 10 leaves size_ds
			// = 50-4-0 = 46.
			if (size_jb < 30) {
				size_jb = 0;
			}

			if (count_str - 4 - size_jb > 0) {
				
				int size_ds = count_str - 4 - size_jb;
				byte[] control_buf = new byte[size_ds];

				// The copy is capped at the bytes left in the buffer, so a short buffer leaves the
				// tail of control_buf zero-filled.
				System.arraycopy(buffer, flag_offset5, control_buf, 0, Math.min(size_ds, buffer.length - flag_offset5));

				try {
					String content = new String(control_buf, "utf-8");
					char[] chars = content.toCharArray();
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}

			}
		}

		// Puts offset back to the value it had on entry, so the read chain's cursor is unaffected
		// by this method.
		offset = off;
	}
}
