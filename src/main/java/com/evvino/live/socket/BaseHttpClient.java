/*
 * Runs an HTTP/1.1 client on top of BaseClientThread. On each connect it writes a request line and
 * headers; for GET it then skips the response header block and reads chunked-encoding pieces, a
 * hex size line followed by that many bytes, handing each to httpBufferReady. Other methods leave
 * the body to tryToWrite, and POST announces chunked transfer. A read error sets the thread to
 * ERR, so it reconnects, resends the request and rereads the headers. Both constructors start the
 * thread at once.
 */
package com.evvino.live.socket;

import android.content.Context;
import android.os.Handler;

import com.evvino.application.App;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BaseHttpClient extends BaseClientThread{
    private int readBufferSize=0;
    private boolean hasReadHead=false;
    private byte[] readBuffer=null;
    private String httpCmd;
    private String hostName;
    private String fileName;
    private boolean readThread;
    private String clientAgent;
    public BaseHttpClient(Context context,String url,String method,Handler handler){
        super(handler);
        phraseUrl(url);
        setHttpCmd(method);
        phraseVersion(context);
        readBuffer=null;
        startThread();
    }


    public BaseHttpClient(String host,String method,Handler handler,int port ,String fileName){
        super(host,port,handler);
        this.fileName = fileName;
        this.setHttpCmd(method);
        this.hostName = host;
        NumberFormat cFormat = new DecimalFormat("0.00000");
        // The User-Agent here is a fixed prefix plus the number 100 formatted with five decimals.
        this.clientAgent = "100eClient/"+cFormat.format(100L);
        readBuffer = null;
        startThread();
    }

    private void phraseUrl(String url){
        String tempString=url;
        if (url.toLowerCase(Locale.getDefault()).startsWith("http://"))
            tempString=url.substring(7);

        // A slash at index 0 is not treated as a split, so the whole text becomes the host and the
        // path is "/".
        if (tempString.indexOf("/") > 0) {
            this.hostName = tempString.substring(0,tempString.indexOf("/"));
            this.fileName=tempString.substring(tempString.indexOf("/"));
        }else {
            this.hostName = tempString;
            this.fileName="/";
        }

        if (this.hostName.indexOf(":")>0){
            try {
                this.setPort(Integer.valueOf(this.hostName.substring(this.hostName.indexOf(":") + 1)));
            } catch (Exception e) {
                // A non-numeric port falls back to 80.
                this.setPort(80);
            }
            this.hostName = this.hostName.substring(0, this.hostName.indexOf(":"));
            this.setHost(this.hostName);
        } else {
            this.setPort(80);
            this.setHost(hostName);
        }
    }

    private void phraseVersion(Context context) {
        this.clientAgent = App.getVersionName("100eAndroid/");
    }

    public String getHttpCmd() {
        return httpCmd;
    }
    public void setHttpCmd(String httpCmd) {
        this.httpCmd = httpCmd;
        // Only GET responses are read by threadWork; every other method goes to tryToWrite.
        readThread = httpCmd.equals("GET");
    }


    /**
     * Returns the bytes after the first SkipSize. When Size is smaller than SkipSize the result is
     * empty, and a SkipSize of 0 or less returns the same array.
     */
    public byte[] SkipData(byte[] buffer, int Size, int SkipSize){
        byte[] result = buffer;
        if (SkipSize > 0){
            if (Size < SkipSize){
                if (Size > 0)
                    result = Arrays.copyOfRange(buffer,SkipSize,buffer.length-1);
                result = Arrays.copyOf(result,0);
            }
            else{
                result = Arrays.copyOfRange(buffer,SkipSize,buffer.length);
                Size -= SkipSize;
            }
        }
        return result;
    }

    /**
     * Discards the status and header lines up to the blank line. Because readLine returns "" on
     * error, an error also ends this loop.
     */
    public void readHttpHead() {
        hasReadHead = true;
        while (readLine().length() != 0) ;
    }

    protected void httpBufferReady(byte[] data){

    }

    protected void dealConnect(Socket socket) {
        // Sent on every connect. The Cookie header comes from App.app.loginCookies, and
        // readBufferSize is reset so the next body read starts with a size line.
        String outstr = this.httpCmd + " " + fileName + " HTTP/1.1\r\n";
        outstr += "Host: "+hostName+"\r\n";
        if (httpCmd.equals("POST"))
            outstr += "Transfer-Encoding: chunked\r\n";
        outstr += "Connection: keep-alive\r\n";
        outstr += "Accept: */*\r\n";
        outstr += "User-Agent: "+clientAgent+"\r\n";
        outstr += "Cookie: " + App.app.loginCookies + "\r\n";
        outstr +="\r\n";
        this.sendBuffer(outstr.getBytes());
        this.readBufferSize = 0;
    }


    /**
     * Parses a hex size: "1a" gives 26. A blank line, such as the CRLF after a chunk, returns
     * false and leaves the size at 0, so the next pass reads again. Non-hex text moves the thread
     * to ERR and forces the headers to be reread.
     */
    private boolean readChunkSize() {
        boolean Result = false;
        try {
            String s = this.readLine();
            if (s.length() != 0) {
                readBufferSize = Integer.parseInt(s, 16);
                Result = true;
            }
        } catch (Exception e) {
            this.setIOErr();
            this.hasReadHead=false;
        }
        return Result;
    }

    protected void tryToRead() {
        if (!hasReadHead) {
            this.readHttpHead();
        } else {
            if (readBufferSize> 0)
                try {
                    // Reads the chunk only once more bytes than its size are available; otherwise
                    // it sleeps 10 ms and tries again on the next pass.
                    if (this.getInputStream().available() > readBufferSize) {
                        readBuffer = new byte[readBufferSize];
                        this.getInputStream().read(readBuffer, 0, readBufferSize);
                        readBufferSize = 0;
                        this.httpBufferReady(readBuffer);
                    } else {
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    this.setIOErr();
                    this.hasReadHead = false;
                }
            else
                this.readChunkSize();
        }
    }


    protected void threadWork(){
        if (readThread)
            tryToRead();
        else
            tryToWrite();
    }


    /**
     * With contentLe nonzero it reads exactly that many bytes; with 0 it reads up to and including
     * a LF byte. End of stream throws, and the bytes are decoded as UTF-8.
     */
    private static String readLine(InputStream is,int contentLe) throws IOException {
        List<Byte> lineByteList = new ArrayList<Byte>();
        byte readByte;
        int total = 0;
        if(contentLe!=0){
            do{
                int value = is.read();
                if (value < 0)
                    throw new IOException("end of stream");
                readByte = (byte) value;
                lineByteList.add(Byte.valueOf(readByte));
                total++;
            }while(total<contentLe);//消息体读还未读完
        }else{
            do{
                int value = is.read();
                if (value < 0)
                    throw new IOException("end of stream");
                readByte = (byte) value;
                lineByteList.add(Byte.valueOf(readByte));
            }while(readByte!=10);
        }
        byte[] tmpByteArr = new byte[lineByteList.size()];
        for(int i=0;i<lineByteList.size();i++){
            tmpByteArr[i] = lineByteList.get(i).byteValue();
        }
        lineByteList.clear();
        return new String(tmpByteArr,"UTF-8");
    }

    public String readLine(){
        String res="";
        try {
            res = readLine(this.getInputStream(), 0);
            // Strips the trailing CRLF. A line ending in LF alone yields "", as does any error,
            // which also moves the thread to ERR.
            if (res.endsWith("\r\n"))
                res = res.substring(0,res.length()-2);
            else
                res = "";
        } catch (Exception e) {
            this.setIOErr();
            this.hasReadHead=false;
        }
        return res;
    }

}
