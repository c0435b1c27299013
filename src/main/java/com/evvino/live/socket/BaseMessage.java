/*
 * Holds one socket message: an optional binary part (a 30-byte head plus a body) and a list of
 * escaped name=value text lines sent as GBK. sendToStream writes it as a length-prefixed frame,
 * and recieveBuffer parses bytes that start after that outer length. Lookups share the searchPos
 * cursor: locateProperty leaves it on the hit, and getProperty and updateProperty then read or
 * change that entry, so a lookup must come directly before its use.
 */
package com.evvino.live.socket;

import com.evvino.live.tool.ArrayReader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class BaseMessage {
	private int bodysize;
	private byte[] bodyHead;
	private byte[] body;
	/**
	 * Newlines are escaped, so no entry contains CRLF and the CRLF-joined text splits back into
	 * the same entries.
	 */
	private ArrayList<String> listMessage =new ArrayList<String>();
	private int searchPos=0;
	
	/**
	 * Backslash is escaped first so the backslashes added for newline and '=' are not doubled;
	 * escaping '=' keeps an '=' inside a name from being read as the separator.
	 */
	private String formatName(String sName)
	{
		sName=sName.replace("\\", "\\\\");
		sName=sName.replace("\n", "\\n");
		sName=sName.replace("=", "\\=");
		return sName;
	}
	private String unFormatName(String sName)
	{
		// This undoes formatName in a single pass, so each escape is resolved exactly once; a
		// backslash before any other character is kept.
		StringBuilder sb=new StringBuilder();
		for (int i=0;i<sName.length();i++){
			char c=sName.charAt(i);
			char n=i+1<sName.length()?sName.charAt(i+1):0;
			if (c=='\\' && (n=='n' || n=='=' || n=='\\')){
				sb.append(n=='n'?'\n':n);
				i++;
			}
			else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Empty names or values are ignored; a repeated name is appended as a second entry.
	 */
	public void addProperty(String name,String value)
	{
		if (name.equals("")||value.equals("")){
			return;
		}
		listMessage.add(formatName(name)+"="+formatName(value));
	}

	/**
	 * An empty value deletes the found entry, and a missing name is added only with a non-empty
	 * value.
	 */
	public void updateProperty(String name,String value)
	{
		if (locateProperty(name)>=0){
			if (value.equals("")){
				listMessage.remove(searchPos);
			}
			else{
				listMessage.set(searchPos, formatName(name)+"="+formatName(value));
			}			
		}
		else{
			if (!value.equals(""))
			{
				addProperty(name, value);
			}
		}
	}
	
	/**
	 * Matches by prefix on the escaped name plus '=', so "a" never matches an entry for "ab". A
	 * miss returns -1 with searchPos at the list size, which the next call resets to 0.
	 */
	public int locateProperty(String name)
	{
		String sName=formatName(name)+"=";
		// continue from the last hit, then wrap around to the start of the list
		while (searchPos<listMessage.size()){
			if (listMessage.get(searchPos).startsWith(sName)){
				return searchPos;
			}
			searchPos++;
		}
		if (searchPos==listMessage.size()){
			searchPos=0;
			while (searchPos<listMessage.size()){
				if (listMessage.get(searchPos).startsWith(sName)){
					return searchPos;
				}
				searchPos++;
			}
		}
		return -1;
	}
	
	public String getProperty(String name)
	{
		if (locateProperty(name)>=0){
			// E.g. name "a=b" escapes to length 4, so the value starts at index 5.
			String sValue=listMessage.get(searchPos).substring(formatName(name).length()+1);
			return unFormatName(sValue);
		}
		else{
			return "";
		}
	};
	
	public void clearAll()
	{
		bodysize=0;
		body=new byte[0];
		bodyHead=new byte[0];
	}
	
	public byte[] saveListMessage()
	{
		String sReturn="";
		for(String s:listMessage){
			sReturn+=s+"\r\n";
		}
		return sReturn.getBytes(Charset.forName("GBK"));
	}
	
	public void loadListMessage(byte[] target,int start,int length)
	{
		String ss="";
		try {
			ss=new String(target,start,length,"GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		listMessage.clear();
		for(String s:ss.split("\r\n"))
		{
			listMessage.add(s);
		}
	}
	
	public void sendToStream(OutputStream outputStream) throws IOException
	{
		byte[] temp=saveListMessage();
		// E.g. bodysize 40 and 10 text bytes give a 58-byte buffer: its first int is 54 (the bytes
		// after it), then 40, the head at 8, the body at 38 and the text at 48; head and body are
		// copied only when bodysize is at least 30.
		byte[] sndbuf= new byte[bodysize+4+temp.length+4];
		ArrayReader.saveIntToBytes(sndbuf, bodysize+4+temp.length, 0);
		ArrayReader.saveIntToBytes(sndbuf, bodysize,4);
		if(bodysize >= 30)
		{
			System.arraycopy(bodyHead, 0, sndbuf, 8, 30);
			System.arraycopy(body,0, sndbuf,38,bodysize-30);
		}
		System.arraycopy(temp, 0, sndbuf, bodysize+8, temp.length);
		outputStream.write(sndbuf);
		outputStream.flush();
			
	}

	public static BaseMessage recieveBuffer(byte[] readBuffer, int readSize)
	{
		BaseMessage result=new BaseMessage();
		// The first int is bodysize; null, short or inconsistent input, or a bodysize running past
		// readSize, yields an empty message rather than an exception.
		if (readBuffer==null || readSize<4 || readSize>readBuffer.length){
			result.clearAll();
			return result;
		}
		int s=ArrayReader.loadIntForBytes(readBuffer,0);
		if (s<0 || s>readSize-4){
			result.clearAll();
			return result;
		}
		result.bodysize=s;
		if (s>= 30){
			result.body=new byte[s-30];
			result.bodyHead=new byte[30];
			System.arraycopy(readBuffer, 4, result.bodyHead, 0, 30);
			System.arraycopy(readBuffer, 34, result.body, 0, s-30);
		}else{
			// Below 30 the binary part is dropped and bodysize becomes 0, but the text still
			// starts after the s bytes.
			result.clearAll();
		}
		

		result.loadListMessage(readBuffer, 4+s, readSize-4-s);
		return result;
	}
	
	/**
	 * Head fields sit at fixed offsets in the 30-byte head: ints at 0, 4, 8, 14, 18, 22 and 26 and
	 * a two-byte field at 12; each getter returns 0 when there is no head.
	 */
	public int getHeadMsgNo()
	{
		if(bodysize<30)
			return 0;
		
		return ArrayReader.loadIntForBytes(bodyHead,0);
	}
	
	public int getHeadMsgSize()
	{
		if(bodysize<30)
			return 0;

		return ArrayReader.loadIntForBytes(bodyHead,4);
	}
	
	public int getHeadCurPacketStart()
	{
		if(bodysize<30)
			return 0;
		
		return ArrayReader.loadIntForBytes(bodyHead,8);
	}
	
	public int getHeadCurpacketSize()
	{
		if(bodysize<30)
			return 0;
		
		
		return ArrayReader.loadSmallIntForBytes(bodyHead,12);
	}
	
	public int getHeadMsgID()
	{
		if(bodysize<30)
			return 0;
		
		
		return ArrayReader.loadIntForBytes(bodyHead,14);
	}
	public int getHeadSrcUserID()
	{
		if(bodysize<30)
			return 0;
		
		return ArrayReader.loadIntForBytes(bodyHead,18);
	}
	
	public int getHeadDstUserID()
	{
		if(bodysize<30)
			return 0;
		
		
		return ArrayReader.loadIntForBytes(bodyHead,22);
	}
	
	public int getHeadDstGroupID()
	{
		if(bodysize<30)
			return 0;
		
		return ArrayReader.loadIntForBytes(bodyHead,26);
	}
	
	public int getBodysize() {
		return bodysize;
	}

	public void setBodysize(int bodysize) {
		this.bodysize = bodysize;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public byte[] getBodyHead() {
		return bodyHead;
	}

	public void setBodyHead(byte[] bodyHead) {
		this.bodyHead = bodyHead;
	}

	public ArrayList<String> getListMessage() {
		return listMessage;
	}

	
}
