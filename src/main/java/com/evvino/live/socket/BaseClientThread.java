/*
 * Keeps one TCP connection in a state machine driven by run, which loops until terminated. From
 * INIT it connects, while CONNECTING it retries every 2 s, on ERR or RECONNET it closes and
 * reconnects, and once CONNECTED it hands each pass to threadWork. Subclasses override dealConnect
 * to send a greeting, threadWork to read or write, and dealMessage to handle the length-prefixed
 * frames that tryToRead assembles. I/O failures set terminated, four failed connects in a row do
 * the same, and the socket is closed when the loop ends.
 */
package com.evvino.live.socket;

import android.os.Handler;

import com.evvino.live.tool.ArrayReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class BaseClientThread extends Thread {
    /**
     * CONNECTED has no case of its own in run; it is handled by the default branch.
     */
    private static final int CONNECT_STATE_INIT = 0;
    private static final int CONNECT_STATE_CONNECTING = 1;
    private static final int CONNECT_STATE_CONNECTED= 2;
    private static final int CONNECT_STATE_ERR= 3;
    private static final int CONNECT_STATE_RECONNET= 4;
    private static final int CONNECT_STATE_RECONNETING= 5;
    private String host;
    private int port;
    private OutputStream outputStream;
    private Socket socket=null;
    /**
     * Volatile so that disconnect called from another thread stops the run loop on its next pass.
     */
    private volatile boolean terminated=false;
    private Handler mHandler;
    private int connectState=CONNECT_STATE_INIT;
    private int errCounter=0;

    private int tempReadSize=0;
    private byte[] tempReadnbuffer=null;
    private BufferedInputStream inputStream;
    public BaseClientThread(Handler handler){
        this.mHandler=handler;
    }


    public BaseClientThread(String host,int port,Handler mHandler){
        this.host=host;
        this.port=port;
        this.mHandler=mHandler;
    }

    /**
     * Resets the state and the failure count before start; Thread.start throws if this thread was
     * already started.
     */
    public void startThread(){
        connectState=CONNECT_STATE_INIT;
        resetConnectCounter();
        start();
    }


    /**
     * Reads one frame: a 4-byte length decoded by ArrayReader.loadIntForBytes, then that many body
     * bytes, which BaseMessage.recieveBuffer parses for dealMessage. It blocks until data arrives.
     */
    protected void tryToRead(){
        byte[] buffer=new byte[4];
        try {
            int readsize = 0;
            // read may return fewer than the bytes asked for, so the loop continues until all four
            // are in.
            while (readsize < 4) {
                int n = inputStream.read(buffer, readsize, 4 - readsize);
                // end of stream before the length prefix arrived
                if (n < 0) {
                    terminated = true;
                    return;
                }
                readsize += n;
            }
            if (readsize==4){
                this.tempReadSize= ArrayReader.loadIntForBytes(buffer,0);
                // A negative length ends the thread instead of allocating.
                if (tempReadSize < 0) {
                    terminated = true;
                    return;
                }
                // the message grows as its bytes arrive, not from the announced length alone
                byte[] chunk = new byte[Math.min(tempReadSize, 8192)];
                ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
                int readbytes = 0;
                int leftSize=tempReadSize;
                while (readbytes<tempReadSize){
                    int count = inputStream.read(chunk,0,Math.min(leftSize,chunk.length));
                    // end of stream before the whole message arrived
                    if (count < 0) {
                        terminated = true;
                        return;
                    }
                    received.write(chunk,0,count);
                    readbytes += count;
                    leftSize=tempReadSize-readbytes;
                    try {
                        // Pauses 10 ms between pieces; an interrupt here ends the thread.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        terminated = true;
                        return;
                    }
                }
                tempReadnbuffer = received.toByteArray();
                BaseMessage message;
                message = BaseMessage.recieveBuffer(tempReadnbuffer,tempReadSize);
                dealMessage(message);
                message.clearAll();
            }
        } catch (IOException e) {
            terminated = true;
        }

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            terminated=true;
        }
    };

    protected void tryToWrite(){

    }

    protected void dealMessage(BaseMessage message){
    }

    /**
     * Writes on the caller's thread. outputStream is null until a connect succeeds, and a failed
     * write ends the thread.
     */
    public void sendMessage(BaseMessage message){
        try {
            message.sendToStream(outputStream);
        } catch (IOException e) {
            terminated = true;
        }
    }

    void sendBuffer(byte[] data){
        sendBuffer(data,0,data.length);
    }

    void sendBuffer(byte[] data,int off,int len){
        try {
            outputStream.write(data,off,len);
            outputStream.flush();

        } catch (IOException e) {
            terminated=true;
            e.printStackTrace();
        }
    }


    private void connect(){
        try {
        	// Setting CONNECTING first means a failed attempt lands in run's retry branch. On
        	// success, ClientConnect sends any greeting before the state becomes CONNECTED.
        	connectState=CONNECT_STATE_CONNECTING;
            socket = new Socket(host,port);
            outputStream = socket.getOutputStream();
            inputStream = new BufferedInputStream(socket.getInputStream());
            ClientConnect();
            connectState=CONNECT_STATE_CONNECTED;
            resetConnectCounter();
        } catch (IOException e) {
            // Consecutive failures accumulate until a successful connect resets them.
            incConnectCounter();
            System.out.println("connectException IOException");
        }
    }

    protected BaseMessage dealConnect(){
        return null;
    }
    protected void dealConnect(Socket socket){
        BaseMessage message = dealConnect();
        if (message!=null)
            sendMessage(message);
    }
    /**
     * The default dealConnect(Socket) asks dealConnect() for a greeting; null means nothing is
     * sent.
     */
    protected void ClientConnect(){
        if (socket!=null && socket.isConnected()) {
            dealConnect(socket);
        }
    }

    public boolean checkSocketConnect(){
        return socket!=null && socket.isConnected();
    }

    protected void threadWork(){
    }

    public void run(){
        while (!terminated){
            switch (connectState){
                // ERR closes the socket and moves to CONNECTING, which waits 2 s before the next
                // attempt.
                case CONNECT_STATE_ERR:
                    System.out.println("CONNECT_STATE_ERR");
                    System.out.println("CONNECT_STATE_ERR");
                    System.out.println("CONNECT_STATE_ERR");
                    disConnectSocket();//断开连接
                    System.out.println("CONNECT_STATE_CONNECTING");
                    connectState=CONNECT_STATE_CONNECTING;
                    break;
                // INIT and RECONNETING connect at once without the 2 s delay.
                case CONNECT_STATE_INIT:
                case CONNECT_STATE_RECONNETING:
                    connect();
                    break;
                case CONNECT_STATE_CONNECTING:
                    threadSleep(2000);
                    connect();
                    break;
                // RECONNET, set by setReconnect, closes the socket and reconnects on the next
                // pass.
                case CONNECT_STATE_RECONNET:
                    disConnectSocket();
                    connectState=CONNECT_STATE_RECONNETING;
                    break;
                default:
                    // run calls this back to back with no pause of its own.
                    threadWork();
            }
        }
        disConnectSocket();
    }

    public void setReconnect(){
        connectState=CONNECT_STATE_RECONNET;
    }

    public void threadSleep(long time){
        try {
            this.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures 1 to 3 keep retrying; the fourth sets terminated and ends run.
     */
    public void incConnectCounter(){
        errCounter++;
        if (errCounter>3){
            terminated=true;
        }
    }

    public void resetConnectCounter(){
        errCounter=0;
    }

    public void disConnectSocket(){
        try {
            if (socket!=null)
                socket.close();
            // Clearing the field makes checkSocketConnect report false after a successful close.
            socket=null;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public String getHost() {
        return host;
    }

    public void disconnect(){
        terminated=true;
    }

    public int getPort() {
        return port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Handler getmHandler() {
        return mHandler;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public BufferedInputStream getInputStream() {
        return inputStream;
    }
    /**
     * Lets subclasses force a close-and-reconnect cycle after a read error.
     */
    public void setIOErr(){
        connectState=CONNECT_STATE_ERR;
    }
}
