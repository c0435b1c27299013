/*
 * Reads values one after another from a byte array, starting at a fixed offset. bufferSize counts
 * the bytes consumed, so getBufferPos is the current absolute position. Byte reads go through
 * ArrayReader. When one throws, the stack trace is printed, 0 is returned and the position stays
 * where it was. readBits and readBool take bits from a cached byte, low bit first, pulling a new
 * byte through readUnsignedByte when the cache is empty. The static bcc goes up in the constructor
 * and down in unLocateBuffer.
 */
package com.evvino.live.code;

import com.evvino.live.tool.ArrayReader;

public class BaseReaderObject {
    private byte[] buffer = null;
    private int bufferPos = 0;
    public static int bcc = 0;

    private int bufferSize = 0;
    /**
     * Bits of bitBack not yet used; 0 means the next bit read fetches a new byte.
     */
    private byte bitLeft = 0;
    private int bitBack = 0;

    public BaseReaderObject(byte[] buffer, int bufferPos) {
        this.buffer = buffer;
        this.bufferPos = bufferPos;
        bcc++;
    }

    public void unLocateBuffer() {
        buffer = null;
        bcc--;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getBufferPos() {
        // Absolute offset of the next unread byte: the start offset plus the bytes consumed.
        return bufferPos + bufferSize;
    }

    public void appendSize(int size) {
        bufferSize += size;
    }

    public void appendOneIfOdd(){
        // Rounds the consumed count up to even: 5 becomes 6, and 6 stays 6.
        bufferSize += (bufferSize % 2);
    }

    public void appendSize(BaseReaderObject object) {
        bufferSize += object.getBufferSize();
    }

    /**
     * Builds value low bit first. With byte 0xB5, readBits(3) returns 5, and a following
     * readBits(4) returns (0xB5 >> 3) & 15 = 6. When a read crosses a byte boundary, bits from the
     * next byte are shifted up by the count already taken.
     */
    public int readBits(int bitCount) {
        int value = 0;
        int biPos = 0;
        while (biPos < bitCount) {
            if (bitLeft > 0) {
                int bi = bitCount - biPos;
                if (bi > bitLeft) {
                    bi = bitLeft;
                }
                int biMask = (1 << bi) - 1;
                // (8 - bitLeft) skips the bits of bitBack already used.
                value |= (bitBack >> (8 - bitLeft) & biMask) << biPos;

                biPos += bi;
                bitLeft -= bi;
            } else {
                // This advances bufferSize, so bit reads and byte reads share one position.
                bitBack = readUnsignedByte();
                bitLeft = 8;
            }
        }
        return value;
    }

    public boolean readBool() {
        if (bitLeft == 0) {
            bitBack = readUnsignedByte();
            bitLeft = 8;
        }
        // Tests the same next bit that readBits would take, and leaves bitBack and bitLeft in step
        // with it.
        int biMask = 1 << (8 - bitLeft);
        bitLeft -= 1;
        return (bitBack & biMask) != 0;
    }

    public int readUnsignedSmallInt() {
        int value = 0;
        try {
            // Byte-level reads do not reset bitLeft, so bits left over in bitBack are still
            // returned by the next bit read.
            value = ArrayReader.loadSmallIntForBytes(buffer, bufferPos + bufferSize);
            bufferSize += 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public int readSignedSmallInt() {
        int value = 0;
        try {
            value = ArrayReader.loadSignedSmallIntForBytes(buffer, bufferPos + bufferSize);
            bufferSize += 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public int readUnsignedByte() {
        int value = 0;
        try {
            value = ArrayReader.loadByteForBytes(buffer, bufferPos + bufferSize);
            bufferSize += 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public byte readSignedByte() {
        byte value = 0;
        try {
            value = buffer[bufferPos + bufferSize];
            bufferSize += 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reads at an absolute index, ignoring bufferPos, and does not advance.
     */
    public byte readSignedByte(int pos) {
        byte value = 0;
        try {
            value = buffer[pos];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public long readUnsignedInt() {
        long value = 0;
        try {
            value = ArrayReader.loadUnsignedIntForBytes(buffer, bufferPos + bufferSize);
            bufferSize += 4;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public int readSignedInt() {
        int value = 0;
        try {
            value = ArrayReader.loadIntForBytes(buffer, bufferPos + bufferSize);
            bufferSize += 4;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public int readSignedNetInt() {
        int value = 0;
        try {
            value = ArrayReader.loadNetIntForBytes(buffer, bufferPos + bufferSize);
            bufferSize += 4;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public long readSignedLong() {
        long value = 0;
        try {
            value = ArrayReader.loadLongForBytes(buffer, bufferPos + bufferSize);
            bufferSize += 8;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public int[] readSignedIntArray(int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = readSignedInt();
        }
        return result;
    }

    public int[] readSignedSmallintArray(int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = readSignedSmallInt();
        }
        return result;
    }

    public byte[] readByteArray(int count) {
        byte[] bytes = new byte[count];
        // Unlike the other reads, an out-of-range count throws here instead of returning a
        // default.
        System.arraycopy(buffer, bufferPos + bufferSize, bytes, 0, count);
        bufferSize += count;
        return bytes;
    }

    public byte getBitLeft() {
        return bitLeft;
    }

    public int getBitBack() {
        return bitBack;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
