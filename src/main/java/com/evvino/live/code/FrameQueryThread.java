/*
 * Worker thread that drains its own FrameQuery of byte arrays and passes each one to frameReady,
 * which subclasses override; it sleeps 10 ms while the queue is empty and loops until stopThread
 * clears the volatile flag.
 */
package com.evvino.live.code;

public class FrameQueryThread extends Thread{
	private volatile boolean alive=false;
	private FrameQuery<byte[]> query;
	
	public FrameQueryThread(int limit) {
		alive=true;
		query=new FrameQuery<byte[]>(limit);
	}
	
	public void run(){
		while(alive){
			byte[] buffer=query.getQ();
			if(buffer==null){
				try { 
					Thread.sleep(10); 
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				try {  
	            	frameReady(buffer);
	        	}
	            catch (Exception e) {  
	                e.printStackTrace();  
	            }
			}
		}
	}
	
	protected void frameReady(byte[] frame){}
	public final void addQ(byte[] frame,int limit){
		query.addQ(frame, limit);
	}

	public final void addQ(byte[] frame){
		query.addQ(frame);
	}
	
	public void stopThread(){
		alive=false;
	}
}
