/*
 * Splits a received byte packet into a format block and coded data, with getFormatInfo reading
 * picture fields out of the format block afterwards. Type 0 packets carry a small header with the
 * sizes, type 1 packets are coded data only, and any parse exception leaves totalSize 0.
 */
package com.evvino.live.code;

import com.evvino.live.tool.ArrayReader;

public class DecodeBuffer {
	private int totalSize = 0;
	private int CompFormatLength = 0;
	private int CompBytesUsed = 0;
	private byte[] format;
	private byte[] codeData;


	/**
	 * Type 0 layout: 2-byte total at 0, 1-byte format length at 2, 2-byte data length at 3, format
	 * from 5, data right after. With format length 44 and data length 100, format is bytes 5-48
	 * and data bytes 49-148. Any other type leaves both arrays null.
	 */
	public DecodeBuffer(byte[] data, int type) {
		try {

			if (type == 0) {
				totalSize = ArrayReader.loadSmallIntForBytes(data, 0);
				CompFormatLength = data[2] & 0xFF;	//data[2]
				CompBytesUsed = ArrayReader.loadSmallIntForBytes(data, 3);

				format = new byte[CompFormatLength];
				codeData = new byte[CompBytesUsed];
				
				if (CompFormatLength > 0) {
					System.arraycopy(data, 5, this.format, 0, CompFormatLength);
				}
				if (CompBytesUsed > 0) {
					System.arraycopy(data, 5 + CompFormatLength, this.codeData, 0, CompBytesUsed);
				}
				
			} else if (type == 1) {
				totalSize = data.length;
				codeData = new byte[totalSize];
				System.arraycopy(data, 0, this.codeData, 0, totalSize);
			}
			
		} catch (Exception e) {
			totalSize = 0;
		}		
	}
	//data[0:3] is size;
	private int size;
	
	//data[4:7] is width;
	private int width;
	
	//data[8:11] is height;
	private int height;
	
	//data[12:13] is plane;
	private int plane;
	
	//data[14:15] is bit_count;
	private int bitCount;
	
	//data[40+] is extradata;
	private int extradataSize;
	private byte[] extradata;
	
	/**
	 * Must be called before the size, width, height, plane, bit-count and extradata getters, which
	 * stay 0 or null otherwise. Bytes 16-39 are skipped; with format length 50, extradata is the
	 * last 10 bytes from offset 40.
	 */
	public void getFormatInfo() {
		if (CompFormatLength > 0) {
			size = ArrayReader.loadIntForBytes(format, 0); //data[0:3]
			width = ArrayReader.loadIntForBytes(format, 4);
			height = ArrayReader.loadIntForBytes(format, 8);
			plane = ArrayReader.loadSmallIntForBytes(format, 12); //data[12:13]
			bitCount = ArrayReader.loadSmallIntForBytes(format, 14);
			if (CompFormatLength > 40) {
				extradataSize = CompFormatLength - 40;
				extradata = new byte[extradataSize];
				System.arraycopy(format, 40, extradata, 0, extradataSize);
			} else {
				extradataSize = 0;
				extradata = new byte[extradataSize];
			}
		
		}
	}
	
	public int getTotalSize() {
		return totalSize;
	}
	
	public int getCompFormatLength() {
		return CompFormatLength;
	}
	
	public int getCompBytesUsed() {
		return CompBytesUsed;
	}
	
	public byte[] getFormat() {
		return this.format;
	}
	
	public byte[] getCodeData() {
		return this.codeData;
	}

	public int getSize() {
		return size;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPlane() {
		return plane;
	}

	public int getBitCount() {
		return bitCount;
	}

	public byte[] getExtradata() {
		return extradata;
	}
	
	public int getExtradataSize() {
		return extradataSize;
	}
}
