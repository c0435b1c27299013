/*
 * Exposes one shared static Lock instance that code can use as a common monitor object.
 */
package com.evvino.live.code;

public class Lock {
	public static final Lock lock=new Lock();
}
