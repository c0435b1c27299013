/*
 * Client thread that starts connecting to a fixed default host and port as soon as it is built,
 * asks for a line server, and reads the address and port from the reply.
 */
package com.evvino.live.socket;

import android.os.Handler;

public class DSClientThread extends BaseClientThread {
	public static final String IM_DS_DefaultServer="chat-server.example";
	public static final int    IM_DS_DefaultPort=3530;
	public static final String IM_DS_Property_GetLS="GetLineServer";
	public static final String IM_DS_Property_ReturnLS="ReturnLineServer";

	public static final String IM_Property_Server_IP="SIP";

	public static final String IM_Property_Server_Port="SPT";
	public static final String IM_Property_Message_Action="MAC";
	public static final String IM_Property_Message_Version="MVN";
	public static final String IM_Global_Version="7.0";


	public DSClientThread(Handler mHandler) {
		super(IM_DS_DefaultServer,IM_DS_DefaultPort,mHandler);
		startThread();
	}
	
	@Override
	protected BaseMessage dealConnect()
	{
		// The opening message carries only the protocol version and the GetLineServer action.
		BaseMessage bm=new BaseMessage();
		bm.addProperty(IM_Property_Message_Version, IM_Global_Version);
		bm.addProperty(IM_Property_Message_Action, IM_DS_Property_GetLS);
		return bm;
	}
	@Override
	protected void dealMessage(BaseMessage bm)
	{
		if (bm.getProperty(IM_Property_Message_Action).equals(IM_DS_Property_ReturnLS))
		{
			String sIP=bm.getProperty(IM_Property_Server_IP);
			String sPort=bm.getProperty(IM_Property_Server_Port);
			// Integer.valueOf throws NumberFormatException when the port property is missing,
			// since getProperty then returns an empty string.
			int ls=Integer.valueOf(sPort).intValue();
		}
	}
}
