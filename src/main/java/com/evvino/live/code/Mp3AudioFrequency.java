/*
 * Finds the boundaries of repeating waveform periods in 16-bit samples read from a wav file, and
 * changes playback speed by dropping or repeating whole periods. countFrequency resumes at workPos
 * and appends boundaries to nodeList as sample indexes. dealSpeedBufferPub then rebuilds each
 * played buffer in speedTemp, asking getNextFrequencyPos for the next boundary and crossfading
 * splice points with SmoothMap. A speed of 3 passes buffers through, higher values drop periods
 * and lower ones repeat them; where no boundary lies ahead, audio passes through unchanged.
 */
package com.evvino.live.code;

import android.util.Log;

import com.evvino.lsp.LSP_ReadingStream;

import java.io.File;
import java.util.ArrayList;

public class Mp3AudioFrequency {
	private static final int Smooth_Step = 6;//平滑采样,降频以后均值的粒度
	private static final int[] SmoothMap = new int[Smooth_Step * 2 + 1];

	private static final int Read_Buffer_Size = 40000;

	//普通寻频参数
	private static final int Check_Buffer_Size = 800;
	private static final int Max_Circle = 450;
	private static final int Min_Circle = 40;
	private static final double[] quickSqrt = new double[Max_Circle + 1];

	//静音寻频参数
	private static final int Silent_Value = 120;

	private int playbackSpeed;
	private int speedIndex = 0;
	private int speedPos = 0;
	private short[] speedTemp = new short[12800];
	private int speedTempPos = 0;
	private int speedDoublePos = 0;
	/**
	 * Byte position where the next input buffer is expected to start; any other position is
	 * treated as a jump and resets the splice state.
	 */
	private long workBufferPos = 0;
	private short[] smoothBuffer = new short[Smooth_Step * 2 + 1];

	private File frequencyFile = null;
	private int frequencyDataStart = 0;
	private int frequencyDataEnd = 0;
	private int frequencyLast = 0;
	private int[] frequencyBuffer = new int[600];

	private File wavFile = null;
	private String workPath = "";
	/**
	 * Byte offset in the wav file scanned so far, at two bytes per sample, so each boundary is
	 * stored as workPos / 2.
	 */
	private int workPos = 0;
	private boolean workFinished = false;
	private ArrayList<Integer> nodeList = new ArrayList<Integer>();

	Mp3AudioFrequency() {
		createSmoothMap();
	}
	/**
	 * Builds sine-ramp weights out of 1000, from 12 at index 0 through 500 to 987 at index 12, for
	 * 13-sample crossfades. quickSqrt[i] is i to the power 0.45 and normalises period-match
	 * scores.
	 */
	private static void createSmoothMap() {
		for (int i = -Smooth_Step; i <= Smooth_Step; i++) {
			SmoothMap[i + Smooth_Step] = (int) (Math.sin(Math.PI * i / (Smooth_Step + 1) / 2) * 500 + 500);
		}
		quickSqrt[0] = 1;
		for (int i = 1; i < quickSqrt.length; i++) {
			quickSqrt[i] = Math.pow(i, 0.45);
		}
	}
	
	public void clear(){
		speedIndex = 0;speedPos = 0;
		speedTempPos = 0;speedDoublePos = 0;
		workBufferPos = 0;
		clearSmoothBuffer();
	}

	private void changWorkBufferPos(long bufferPos) {
		if (workBufferPos != bufferPos) {
			workBufferPos = bufferPos;
			speedTempPos = 0;
			speedDoublePos = 0;
			speedIndex = 0;
			speedPos = (int) (bufferPos / 2);
			clearSmoothBuffer();
		}
	}

	/**
	 * Appends the buffer to speedTemp and returns the settled samples. It holds back the last
	 * Smooth_Step samples before the settled point for the next crossfade and shifts the
	 * unreturned samples to the front. bufferPos is a byte offset.
	 */
	short[] dealSpeedBufferPub(short[] buffer, long bufferPos) {
		changWorkBufferPos(bufferPos);
		if (playbackSpeed != 3) {
			workBufferPos += buffer.length * 2;
			dealSpeedBuffer(buffer, 0, 0);
			int size = speedDoublePos - Smooth_Step;
			if (size > 0) {
				short[] temp = new short[size];
				System.arraycopy(speedTemp, 0, temp, 0, size);
				System.arraycopy(speedTemp, size, speedTemp, 0, speedTempPos - size);
				speedTempPos -= size;
				buffer = temp;
				speedDoublePos -= size;
			}
		}
		return buffer;
	}

	private void clearSmoothBuffer() {
		for (int i = 0; i < smoothBuffer.length; i++) {
			smoothBuffer[i] = 0;
		}
	}

	private void saveSmoothBuffer() {
		if (speedDoublePos + smoothBuffer.length < speedTemp.length) {
			System.arraycopy(speedTemp, speedDoublePos, smoothBuffer, 0, smoothBuffer.length);
		} else {
			clearSmoothBuffer();
		}
	}
	/**
	 * Handles one period per recursion. step is the source distance to the next boundary; once
	 * that many unsettled samples are present, the period is kept, dropped or written twice. sign
	 * counts the periods kept since the last drop or repeat and restarts with each call from
	 * dealSpeedBufferPub.
	 */
	private void dealSpeedBuffer(short[] buffer, int pos, int sign) {
		int ffPos = getNextFrequencyPos();
		if (buffer.length - pos > 0)
			System.arraycopy(buffer, pos, speedTemp, speedTempPos, buffer.length - pos);

		if (playbackSpeed > 3 && sign == 0) {
			for (int i = 0; i < SmoothMap.length; i++) {
				speedTemp[speedDoublePos + i] = (short) ((speedTemp[speedDoublePos + i] * SmoothMap[i]
						+ smoothBuffer[i] * (1000 - SmoothMap[i])) / 1000);
			}
		}

		int step = ffPos - speedPos;
		int beforeStep = speedTempPos - speedDoublePos;

		speedTempPos += buffer.length - pos;

		// No boundary lies ahead, so everything except the last 14 samples is settled, and the
		// tail is saved for blending.
		if (ffPos < 0) {
			speedDoublePos = speedTempPos - Smooth_Step * 2 - 2;
			saveSmoothBuffer();
		} else {
			if (step > 0 && speedTempPos - speedDoublePos >= step) {
				if (speedDoublePos < Smooth_Step) {
					System.arraycopy(speedTemp, speedDoublePos, speedTemp, speedDoublePos + step, step);
				} else {
					// With speed 4 the threshold is 2, so periods at sign 0, 1 and 2 are kept and
					// the next one is discarded by rewinding speedTempPos. Speed 6 keeps one
					// period and drops one.
					if (playbackSpeed > 3 && sign > Smooth_Step - playbackSpeed) {
						speedPos = ffPos;
						speedTempPos = speedDoublePos;
						dealSpeedBuffer(buffer, pos + step - beforeStep, 0);
						return;
					} else {
						// Below speed 3, once sign reaches playbackSpeed the period goes to the
						// repeat branch instead; speed 2 keeps two periods and writes the third
						// twice.
						if (playbackSpeed == 3 || playbackSpeed > 3 || (playbackSpeed < 3 && sign < playbackSpeed)) {
							speedDoublePos += step;
							speedPos = ffPos;
							speedTempPos = speedDoublePos;
							saveSmoothBuffer();
							dealSpeedBuffer(buffer, pos + step - beforeStep, sign + 1);
							return;
						} else {
							// Copies the period right after itself, then crossfades 12 samples
							// around the join against the original period's start.
							System.arraycopy(speedTemp, speedDoublePos +Smooth_Step, speedTemp, speedDoublePos + step+Smooth_Step, step+Smooth_Step);
							for (int i = -Smooth_Step; i < Smooth_Step; i++) {
								speedTemp[speedDoublePos + step + i] = (short) ((speedTemp[speedDoublePos + step + i]
										* SmoothMap[Smooth_Step - i]
										+ speedTemp[speedDoublePos + i]
										* (1000 - SmoothMap[Smooth_Step - i])) / 1000);
							}
						}
					}
				}
				speedDoublePos += step * 2;
				speedPos = ffPos;
				speedTempPos = speedDoublePos;
				dealSpeedBuffer(buffer, pos + step - beforeStep, 0);
			}else if (step <= 0){
				speedDoublePos = speedTempPos - Smooth_Step * 2 - 2;
				saveSmoothBuffer();
			}
		}
	}
	/**
	 * Returns the first boundary above speedPos, or -1 when none lies ahead. speedIndex caches the
	 * last match and is found again by binary search only when stale. With nodes 40, 120, 200,
	 * speedPos 130 and speedIndex 0, the search settles on 1 and the method returns 200.
	 */
	private int getNextFrequencyPos(){
		int nextFrequencyPos = -1;
		int s = nodeList.size();
		if (s > 0 && nodeList.get(s - 1) > speedPos) {
			if (speedIndex >= nodeList.size())
				speedIndex = 0;
			if (nodeList.get(speedIndex) > speedPos) {
				int s1 = 0;
				int s2 = s - 1;
				while (true) {
					if (s2 - s1 > 1){
						int sm = (s2 + s1) / 2;
						if (nodeList.get(sm) <= speedPos){
							s1 = sm;
						}else{
							s2 = sm;
						}
					} else
						break;
				}
				speedIndex = s1;
			} else if (speedIndex + 1 < nodeList.size() && nodeList.get(speedIndex + 1) <= speedPos) {
				int s1 = 0;
				int s2 = s - 1;
				while (true) {
					if (s2 - s1 > 1){
						int sm = (s2 + s1) / 2;
						if (nodeList.get(sm) <= speedPos){
							s1 = sm;
						}else{
							s2 = sm;
						}
					} else
						break;
				}
				speedIndex = s1;
			}
			speedIndex = speedIndex + 1;
			if (nodeList.get(speedIndex) <= speedPos)
				Log.e("com.evvino","getNextFrequencyPos ---- nodeList.get( - 1)="
								+ nodeList.get(speedIndex - 1) + ", speedPos=" + speedPos + ", nodeList.get()="
								+ nodeList.get(speedIndex) + ", nodeList.get(1)="
								+ nodeList.get(speedIndex + 1) + ",");
			if (speedIndex < nodeList.size()){
				nextFrequencyPos = nodeList.get(speedIndex);
			}
		}
		return nextFrequencyPos;
	}
	
	private void checkWorkPath(String workPath){
		if (!this.workPath.equals(workPath) && workPath != null) {// 重置寻频参数
			this.workPath = workPath;
			workPos = 0;
			workFinished = false;
			nodeList.clear();
		}
	}
	/**
	 * Stops when fewer than Max_Circle * 2 + 4 samples remain past pos or workCount exceeds 1000.
	 * Stopping at pos 0 means this read cannot advance, so the file is marked finished.
	 */
	private boolean checkFinishBuffer(short[] bufferMax, int pos, int bufferLen, int workCount){
		if (bufferLen > bufferMax.length)
			return true;
		if (pos + Max_Circle * 2 + 4 < bufferLen && workCount <= 1000) {
			return false;
		} else {
			if (pos == 0)
				workFinished = true;
			return true;
		}
	}
	/**
	 * Extends the range past the first 80 samples until it reaches Silent_Value and treats what
	 * came before as silence, placing a boundary every 40 samples. A silent run of 130 gives
	 * boundaries at +40, +80 and +130.
	 */
	private void dealSilent(short[] bufferMax, int pos, int bufferLen, int workCount, LimitCounter counter){
		int silentStep = Min_Circle * 2;
		for (int i = Min_Circle * 2; pos + i < bufferLen; i++) {
			counter.put(bufferMax[pos + i]);
			if (counter.step() >= Silent_Value)
				break;
			silentStep = i;
		}
		pos = pos + silentStep;
		while (silentStep >= Min_Circle * 2)
		{
			workPos += Min_Circle * 2;
			nodeList.add(workPos / 2); 
			silentStep -= Min_Circle;
		}
		workPos += silentStep * 2;
		nodeList.add(workPos / 2);
		countFrequency(bufferMax, pos, bufferLen, workCount + 2, 10);
	}
	
	/**
	 * Each length i counts as a candidate when the samples at pos, pos+i and pos+2i lie within the
	 * range divided by depos. Candidates are scored on the differences between a period and the
	 * next, divided by i^0.45. With one candidate or none, the scan retries once with depos 3;
	 * otherwise it records the best length and recurses from there.
	 */
	private void countFrequency(short[] bufferMax, int pos, int bufferLen, int workCount, int depos) {
		if (checkFinishBuffer(bufferMax, pos, bufferLen, workCount))
			return;
		LimitCounter counter = new LimitCounter(bufferMax[pos]);
		for (int i = 0; i < Min_Circle * 2; i++) {
			counter.put(bufferMax[pos + i]);
		}
		if (counter.step() < Silent_Value) {
			dealSilent(bufferMax, pos, bufferLen, workCount, counter);
		} else {
			double CurMinSmpMinus = 60000.f * 10000.f;
			int curNodePos = workPos + Min_Circle * 2;
			int step = Min_Circle;
			int cc = 1;
			for (int i = Min_Circle; i < Max_Circle; i++) {// 超过Max_Circle频率很低，不参与计算
				counter.put(bufferMax[pos + i * 2]);
				counter.put(bufferMax[pos + i * 2 + 1]);

				if (Math.abs(bufferMax[pos] - bufferMax[pos + i])
						+ Math.abs(bufferMax[pos + i] - bufferMax[pos + i * 2]) <= (counter.step() / depos)) {
					cc++;
					int CurSmpMinus = 0;
					int limitSmpMinus = (int) (quickSqrt[i] * CurMinSmpMinus);// 计算差距是越长越有利
					// 逐点比较当前周期与下一周期的差异
					for (int j = pos, k = pos + i; j < pos + i; j++, k++) {
						CurSmpMinus += Math.abs(bufferMax[j] - bufferMax[k]) + Math.abs(bufferMax[j] - bufferMax[j + 1]
								- bufferMax[k] + bufferMax[k + 1]) / 4;
						if (CurSmpMinus > limitSmpMinus)
							break;
					}
					if (CurSmpMinus < limitSmpMinus) {
						CurMinSmpMinus = CurSmpMinus / quickSqrt[i];
						step = i;
						curNodePos = workPos + i * 2;
					}
				}
			}
			if (cc < 3 && depos > 4) {
				countFrequency(bufferMax, pos, bufferLen, workCount + cc, 3);
			} else {
				workPos = curNodePos;
				nodeList.add(curNodePos / 2); 
				countFrequency(bufferMax, pos + step, bufferLen, workCount + cc, 10);
			}
		}
	}

	/**
	 * Resets progress on a new workPath, then reads up to 40000 samples from workPos. A workCount
	 * start of 500 while playing, against -4000 otherwise, keeps calls during playback short.
	 */
	void countFrequency(String workPath, String wavPath, boolean playing) {
		checkWorkPath(workPath);
		if (workFinished || wavPath == null || wavPath.length() <= 0 || workPath == null || workPath.length() <= 0)
			return;
		wavFile = new File(wavPath);
		if (!wavFile.exists())
			return;
		LSP_ReadingStream s = new LSP_ReadingStream(wavFile, "r");
		if (s.FileOpened()) {
			s.seek(workPos);
			short[] bufferMax = new short[Read_Buffer_Size];
			int bufferLen = s.ReadShorts(bufferMax, Read_Buffer_Size);
			countFrequency(bufferMax, 0, bufferLen, playing ? 500 : -4000, 10);
			s.close();
		}
	}
	
	void setPlaybackSpeed(int playbackSpeed) {
		this.playbackSpeed = playbackSpeed;
	}
	
	private class LimitCounter {
		int max;
		int min;
		LimitCounter(int v) {
			this.max = v;
			this.min = v;
		}
		void put(int v) {
			if (v > max) {
				max = v;
			}
			if (v < min) {
				min = v;
			}
		}
		int step() {
			return max - min;
		}
	}
}
