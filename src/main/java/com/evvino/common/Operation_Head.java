package com.evvino.common;

import java.io.Serializable;

/**
 * The 16-byte head of a block of live-class whiteboard points.
 */
public class Operation_Head implements Serializable {
	public int PageWide;
	public int WorkTime1;
	public int WorkTime2;
	public int Count;
}
