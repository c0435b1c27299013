/*
 * Drives a room client connection on top of BaseClientThread. The constructor stores the login
 * values and starts the thread, dealConnect packs those values into a login message, and
 * dealMessage turns incoming messages into Android Handler messages. Each outgoing Handler message
 * carries a Bundle, and its what tells the receiver which keys to read: a seek position under
 * "pos", or a media payload under "data" plus "messageId".
 */
package com.evvino.live.socket;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class RoomClientThread extends BaseClientThread {
	/**
	 * Protocol constants. The IM_Property_* strings are property keys of a BaseMessage, and
	 * IM_VRS_LogIn and IM_RS_Room_Scroll_Position are values of the message-action key.
	 */
	public static final int IM_DS_DefaultPort = 3530;
	public static final String IM_DS_DefaultServer = "chat-server.example";
	public static final String IM_DS_Property_GetLS = "GetLineServer";
	public static final String IM_DS_Property_ReturnLS = "ReturnLineServer";
	public static final String IM_Global_Version = "7.0";
	public static final String IM_Property_Group_ID = "GID";
	public static final String IM_Property_Message_Action = "MAC";
	public static final String IM_Property_Message_Version = "MVN";
	public static final String IM_Property_Server_IP = "SIP";
	public static final String IM_Property_Server_Port = "SPT";
	public static final String IM_Property_User_ID = "UID";
	public static final String IM_Property_User_IP = "UIP";
	public static final String IM_Property_User_IsStudent = "USStudent";
	public static final String IM_Property_User_MsgHandle = "UMH";
	public static final String IM_Property_User_MsgHandle_R = "UMHR";
	public static final String IM_Property_User_Name = "UName";
	public static final String IM_Property_User_NickName = "UNick";
	public static final String IM_Property_User_Pass = "UPass";
	public static final String IM_Property_User_Port = "UPort";
	public static final String IM_Property_User_RightLevel = "USRight";
	public static final String IM_Property_User_ServerID = "USID";
	public static final String IM_Property_User_ServerID_R = "USIDR";
	public static final String IM_Property_User_SocketHandle = "USH";
	public static final String IM_Property_Video_ID = "VID";
	public static final String IM_RS_Room_Scroll_Position = "Scroll_Pos";
	public static final String IM_RS_Room_Scroll_Step = "Scroll_Step";
	public static final String IM_VRS_LogIn = "VRSLogIn";
	/**
	 * Head message numbers. 4099 and 4101 are matched against getHeadMsgNo and reused as the
	 * Handler what, while 32769 is used here only as the what of scroll updates.
	 */
	public static final int MSGNO_DlgAdiuoData = 4101;
	public static final int MSGNO_DlgVideoFrame = 4099;
	public static final int MSGNO_SeekPos = 32769;

	private int groupId;
	private int userId;
	private String userPass;
	private int msgListHandle;
	private int serverId;
	private int rightLevel;
	private int isstudent;

	public RoomClientThread(String serverIp, int port,int groupId,int userId,int serverId,int msgListHandle,String userPass,int rightLevel,int isstudent,Handler mHandler) {
		super(serverIp, port,mHandler);
		this.groupId=groupId;
		this.userId=userId;
		this.serverId=serverId;
		this.msgListHandle=msgListHandle;
		this.userPass=userPass;
		this.rightLevel = rightLevel;
		this.isstudent = isstudent;
		// Called last so that every field is assigned before the started thread can read it, for
		// example through dealConnect.
		startThread();
	}

	@Override
	protected BaseMessage dealConnect() {
		BaseMessage message=new BaseMessage();
		message.addProperty(IM_Property_Message_Action, IM_VRS_LogIn);
		message.addProperty(IM_Property_Group_ID, String.valueOf(groupId));
		message.addProperty(IM_Property_User_ID, String.valueOf(userId));
		message.addProperty(IM_Property_User_Pass, userPass);
		message.addProperty(IM_Property_User_MsgHandle, String.valueOf(msgListHandle));
		message.addProperty(IM_Property_User_ServerID, String.valueOf(serverId));
		message.addProperty(IM_Property_User_RightLevel, String.valueOf(rightLevel));
		message.addProperty(IM_Property_User_IsStudent, String.valueOf(isstudent));
		return message;
	}

	@Override
	protected void dealMessage(BaseMessage message) {
		String sAction=message.getProperty(IM_Property_Message_Action);
		if(sAction.equals(IM_RS_Room_Scroll_Position)){
			String pos=message.getProperty(IM_RS_Room_Scroll_Step);
			Integer.valueOf(pos);
			Bundle data=new Bundle();
			// Integer.valueOf throws NumberFormatException if the step is not a decimal integer,
			// in which case no Message is posted.
			data.putInt("pos",Integer.valueOf(pos));
			Message msg=new Message();
			msg.setData(data);
			msg.what=MSGNO_SeekPos;
			getmHandler().sendMessage(msg);
		}else{
			if(sAction.equals("")){
				if(message.getHeadMsgNo()==MSGNO_DlgVideoFrame){
					//视频
					Bundle data=new Bundle();
					byte[] bt= message.getBody();
					data.putByteArray("data", bt);
					data.putInt("messageId", message.getHeadMsgID());
					Message msg=new Message();
					msg.setData(data);
					// The what value equals the head number (4099 here). The receiver tells video
					// from audio by what, while both kinds use the same Bundle keys.
					msg.what=message.getHeadMsgNo();
					getmHandler().sendMessage(msg);
				}else if(message.getHeadMsgNo()==MSGNO_DlgAdiuoData){
					//音频
					if(message.getHeadMsgID()<2100){
					}
					Bundle data=new Bundle();
					byte[] bt= message.getBody();
					data.putByteArray("data", bt);
					data.putInt("messageId", message.getHeadMsgID());
					Message msg=new Message();
					msg.setData(data);
					msg.what=message.getHeadMsgNo();
					getmHandler().sendMessage(msg);
				}

			}
		}
	}
}
