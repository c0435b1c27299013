/*
 * Bounded FIFO over a concurrent queue: addQ drops a new item when the queue already holds limit
 * items, and a limit of -1 removes the cap. getQ removes the oldest item or returns null.
 */
package com.evvino.live.code;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameQuery<T> {
	private ConcurrentLinkedQueue<T> frameQ=new ConcurrentLinkedQueue<T>();
	private int limit;

	FrameQuery(){
		limit=10;
	}

	FrameQuery(int limit){
		this.limit=limit;
	}

	void clearQ(){
		frameQ.clear();
	}
	public final void addQ(T frame){
		if(limit==-1)
			frameQ.add(frame);
		else
			addQ(frame,limit);
	}
		
	final void addQ(T frame,int limit){
		if(frameQ.size()==0){
			frameQ.add(frame);
		}else{
			if(frameQ.size()<limit)	{
				frameQ.add(frame);
			}
		}
	}
	
	public T getQ(){
		return frameQ.size()==0?null:frameQ.poll();
	}
}
