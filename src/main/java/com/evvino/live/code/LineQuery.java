/*
 * Keeps a process-wide queue of drawing points, and packs points from a caller's list into a
 * binary record for upload. Because lineQ is static, every LineQuery instance adds to, counts and
 * clears the same queue. getLineData instead works on the list it is given.
 */
package com.evvino.live.code;

import android.util.Log;

import com.evvino.common.Point_Operation;
import com.evvino.live.tool.ArrayReader;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LineQuery {
	public static ConcurrentLinkedQueue<Point_Operation> lineQ=new ConcurrentLinkedQueue<Point_Operation>();

	public void clearQ(){
		lineQ.clear();
	}
	public final void addQ(Point_Operation point){
		lineQ.add(point);
	}
		
	/**
	 * Consumes up to ten points from the head of pointQueue, removing each one as it goes, and
	 * returns null for an empty list. The record is a 16-byte header of four ints plus 20 bytes
	 * per point. With 13 points, 10 are written into 216 bytes and 3 stay in the list.
	 */
	public static final byte[] getLineData(LinkedList<Point_Operation> pointQueue){
		byte[] buffer;
		final int size=pointQueue.size();
		if(size<=0)
			buffer=null;
		else{
			final int IdCount=size>10?10:size;
			int bufferPos=0;
			buffer=new byte[IdCount*20+16];
			ArrayReader.saveIntToBytes(buffer, 636, bufferPos);bufferPos+=4;
			ArrayReader.saveIntToBytes(buffer, 0, bufferPos);bufferPos+=4;
			ArrayReader.saveIntToBytes(buffer, 0, bufferPos);bufferPos+=4;
			// The last header int is the number of point records that follow.
			ArrayReader.saveIntToBytes(buffer, IdCount, bufferPos);bufferPos+=4;

			for(int n=0;n<IdCount;n++){
				Point_Operation itemDTO=pointQueue.getFirst();
				ArrayReader.saveSmallIntToBytes(buffer, itemDTO.ToolID, bufferPos);bufferPos+=2;
				ArrayReader.saveSmallIntToBytes(buffer, itemDTO.OperationID, bufferPos);bufferPos+=2;
				ArrayReader.saveDoubleDateToBytes(buffer, itemDTO.workTime, bufferPos);bufferPos+=8;
				ArrayReader.saveSmallIntToBytes(buffer, itemDTO.x, bufferPos);bufferPos+=2;
				ArrayReader.saveSmallIntToBytes(buffer, itemDTO.y, bufferPos);bufferPos+=2;
				ArrayReader.saveIntToBytes(buffer, itemDTO.Parameter1, bufferPos);bufferPos+=4;

                Log.i("uploadLine",itemDTO.toString());
				pointQueue.removeFirst();
			}
		}
		
		return buffer;
	}
    public int getQSize(){
       return lineQ.size();
    }
}
