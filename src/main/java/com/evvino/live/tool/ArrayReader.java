/*
 * Static helpers that read and write fixed-size numbers at a given offset in a byte array. Plain
 * names use little-endian order and "Net" names use big-endian order. Dates travel as an 8-byte
 * little-endian double counting days from 1899-12-30. On the read side, loadLongForBytes feeds
 * longBitsToDouble and then double2DateLong, and the write side runs the same steps in reverse. No
 * method checks bounds, so the caller must size the array; an offset that is too large throws
 * ArrayIndexOutOfBoundsException, possibly after some bytes were already written. Two binary
 * searches over sorted int and long arrays round out the class.
 */
package com.evvino.live.tool;

import java.util.Calendar;
import java.util.Date;

public class ArrayReader {
    public ArrayReader() {
    }

    /**
     * Copies all of bData to bStream starting at iOffset, so bStream needs at least iOffset +
     * bData.length elements. An empty bData writes nothing.
     */
    public static void saveBytesToBytes(byte[] bStream, byte[] bData, int iOffset) {
        int i = 0;
        byte[] data = bData;
        int length = bData.length;
        for (int j = 0; j < length; j++) {
            bStream[iOffset + i] = data[j];
            i++;
        }
    }

    /**
     * Little-endian: 0x12345678 is stored as 78 56 34 12.
     */
    public static void saveIntToBytes(byte[] bStream, int iData, int iOffset) {
        bStream[iOffset] = (byte) (iData & 255);
        bStream[iOffset + 1] = (byte) ((iData >> 8) & 255);
        bStream[iOffset + 2] = (byte) ((iData >> 16) & 255);
        bStream[iOffset + 3] = (byte) ((iData >> 24) & 255);
    }

    /**
     * Only the low 32 bits are stored, so 0x100000001L is written as 01 00 00 00.
     */
    public static void saveIntToBytes(byte[] bStream, long lData, int iOffset) {
        bStream[iOffset] = (byte) ((int) (lData & 255));
        bStream[iOffset + 1] = (byte) ((int) ((lData >> 8) & 255));
        bStream[iOffset + 2] = (byte) ((int) ((lData >> 16) & 255));
        bStream[iOffset + 3] = (byte) ((int) ((lData >> 24) & 255));
    }

    public static void saveSmallIntToBytes(byte[] bStream, int iData, int iOffset) {
        bStream[iOffset] = (byte) (iData & 255);
        bStream[iOffset + 1] = (byte) ((iData >> 8) & 255);
    }

    /**
     * Big-endian low 16 bits: 0x0102 is stored as 01 02.
     */
    public static void saveNetSmallIntToBytes(byte[] bStream, int iData, int iOffset) {
        bStream[iOffset + 1] = (byte) (iData & 255);
        bStream[iOffset] = (byte) ((iData >> 8) & 255);
    }

    /**
     * Masking each byte with 255 stops sign extension. The fourth byte lands in the sign bit, so
     * FF FF FF FF reads as -1.
     */
    public static int loadIntForBytes(byte[] bStream, int iOffset) {
        return (bStream[iOffset] & 255) | ((bStream[iOffset + 1] & 255) << 8) | ((bStream[iOffset + 2] & 255) << 16) | ((bStream[iOffset + 3] & 255) << 24);
    }

    /**
     * Gives the same result as loadIntForBytes, since a Java int is already signed.
     */
    public static int loadSignedIntForBytes(byte[] bStream, int iOffset) {
        return loadIntForBytes(bStream, iOffset);
    }

    /**
     * Widening to long and masking with 0xffffffffL gives the range 0 to 4294967295, so FF FF FF
     * FF reads as 4294967295 rather than -1.
     */
    public static long loadUnsignedIntForBytes(byte[] bStream, int iOffset) {
        return ((long) ((bStream[iOffset] & 255) | ((bStream[iOffset + 1] & 255) << 8) | ((bStream[iOffset + 2] & 255) << 16) | ((bStream[iOffset + 3] & 255) << 24))) & 0xffffffffL;
    }

    public static int loadNetIntForBytes(byte[] bStream, int iOffset) {
        return ((bStream[iOffset] & 255) << 24) | ((bStream[iOffset + 1] & 255) << 16) | ((bStream[iOffset + 2] & 255) << 8) | (bStream[iOffset + 3] & 255);
    }

    /**
     * Writes the low 32 bits in big-endian order. saveNetSignedIntToBytes below writes the same
     * bytes.
     */
    public static void saveNetIntToBytes(byte[] bStream, long lData, int iOffset) {
        bStream[iOffset + 3] = (byte) ((int) (lData & 255));
        bStream[iOffset + 2] = (byte) ((int) ((lData >> 8) & 255));
        bStream[iOffset + 1] = (byte) ((int) ((lData >> 16) & 255));
        bStream[iOffset] = (byte) ((int) ((lData >> 24) & 255));
    }

    public static void saveNetSignedIntToBytes(byte[] bStream, long lData, int iOffset) {
        bStream[iOffset + 3] = (byte) ((int) (lData & 255));
        bStream[iOffset + 2] = (byte) ((int) ((lData >> 8) & 255));
        bStream[iOffset + 1] = (byte) ((int) ((lData >> 16) & 255));
        bStream[iOffset] = (byte) ((int) ((lData >> 24) & 255));
    }

    /**
     * Big-endian low 24 bits: 0x010203 is stored as 01 02 03.
     */
    public static void saveNet24IntToBytes(byte[] bStream, long lData, int iOffset) {
        bStream[iOffset + 2] = (byte) ((int) (lData & 255));
        bStream[iOffset + 1] = (byte) ((int) ((lData >> 8) & 255));
        bStream[iOffset] = (byte) ((int) ((lData >> 16) & 255));
    }

    // Converts a day count relative to 1899-12-30 (fraction = time of day) into epoch milliseconds.
    public static long double2DateLong(Double dvTime) {
        // The default time zone is used, so the base is local midnight and the result depends on
        // the device's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(1899, 11, 30, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Whole days come from intValue and the fraction from % 1.0, e.g. 2.25 adds 2 days and
        // 21600000 ms (6 h).
        calendar.add(Calendar.DATE, dvTime.intValue());
        // The cast truncates below one millisecond. For negative values % keeps the sign, so -1.25
        // moves back 1 day and 6 h.
        calendar.add(Calendar.MILLISECOND, ((int) (((dvTime.doubleValue() % 1.0d) * 24.0d) * 60.0d * 60.0d * 1000.0d)));
        return calendar.getTimeInMillis();
    }

    // Converts epoch milliseconds into a day count relative to 1899-12-30.
    public static double dateLong2Double(long lTime) {
        // Days are counted between local midnights, and the zone offset is added on both ends so
        // that a different offset in 1899 does not shift the count.
        Calendar calendar = Calendar.getInstance();
        new Date(lTime);
        calendar.set(1899, 11, 30, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long lBase = calendar.getTimeInMillis();
        long lBaseLocal = lBase + calendar.getTimeZone().getOffset(lBase);
        calendar.setTimeInMillis(lTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long lMidnight = calendar.getTimeInMillis();
        // Rounding absorbs the leftover hour when daylight saving differs between the two dates.
        // For 06:00 local on the second day after the base, lDays is 2 and the fraction adds 0.25,
        // giving 2.25.
        long lDays = Math.round(((double) (lMidnight + calendar.getTimeZone().getOffset(lMidnight) - lBaseLocal)) / 86400000.0d);
        return ((double) lDays) + ((double) (lTime - lMidnight)) / 24.0d / 60.0d / 60.0d / 1000.0d;
    }

    public static long loadDoubleDateForBytes(byte[] bStream, int iOffset) {
        // Reads an 8-byte little-endian day count and converts it to epoch milliseconds.
        return double2DateLong(Double.valueOf(loadDoubleForBytes(bStream, iOffset)));
    }

    public static double loadDoubleForBytes(byte[] bStream, int iOffset) {
        // Reinterprets the 8 little-endian bytes as IEEE 754 double bits without any numeric
        // conversion.
        return Double.longBitsToDouble(loadLongForBytes(bStream, iOffset));
    }

    public static long loadLongForBytes(byte[] bStream, int iOffset) {
        return (((long) (bStream[iOffset + 7] & 255)) << 56) | (((long) (bStream[iOffset + 6] & 255)) << 48) | (((long) (bStream[iOffset + 5] & 255)) << 40) | (((long) (bStream[iOffset + 4] & 255)) << 32) | (((long) (bStream[iOffset + 3] & 255)) << 24) | (((long) (bStream[iOffset + 2] & 255)) << 16) | (((long) (bStream[iOffset + 1] & 255)) << 8) | ((long) (bStream[iOffset] & 255));
    }

    public static long loadNetLongForBytes(byte[] bStream, int iOffset) {
        return (((long) (bStream[iOffset] & 255)) << 56) | (((long) (bStream[iOffset + 1] & 255)) << 48) | (((long) (bStream[iOffset + 2] & 255)) << 40) | (((long) (bStream[iOffset + 3] & 255)) << 32) | (((long) (bStream[iOffset + 4] & 255)) << 24) | (((long) (bStream[iOffset + 5] & 255)) << 16) | (((long) (bStream[iOffset + 6] & 255)) << 8) | ((long) (bStream[iOffset + 7] & 255));
    }

    public static void saveNetLongToBytes(byte[] bStream, long lData, int iOffset) {
        bStream[iOffset + 7] = (byte) ((int) (lData & 255));
        bStream[iOffset + 6] = (byte) ((int) ((lData >> 8) & 255));
        bStream[iOffset + 5] = (byte) ((int) ((lData >> 16) & 255));
        bStream[iOffset + 4] = (byte) ((int) ((lData >> 24) & 255));
        bStream[iOffset + 3] = (byte) ((int) ((lData >> 32) & 255));
        bStream[iOffset + 2] = (byte) ((int) ((lData >> 40) & 255));
        bStream[iOffset + 1] = (byte) ((int) ((lData >> 48) & 255));
        bStream[iOffset] = (byte) ((int) ((lData >> 56) & 255));
    }

    public static void saveDoubleDateToBytes(byte[] bStream, long lData, int iOffset) {
        // Inverse of loadDoubleDateForBytes. A round trip can lose fractions of a millisecond
        // because double2DateLong truncates.
        saveDoubleToBytes(bStream, dateLong2Double(lData), iOffset);
    }

    public static void saveDoubleToBytes(byte[] bStream, double lData, int iOffset) {
        // Double.doubleToLongBits maps every NaN to one canonical bit pattern before the bits are
        // stored little-endian.
        saveLongToBytes(bStream, Double.doubleToLongBits(lData), iOffset);
    }

    public static void saveLongToBytes(byte[] bStream, long lData, int iOffset) {
        bStream[iOffset] = (byte) ((int) (lData & 255));
        bStream[iOffset + 1] = (byte) ((int) ((lData >> 8) & 255));
        bStream[iOffset + 2] = (byte) ((int) ((lData >> 16) & 255));
        bStream[iOffset + 3] = (byte) ((int) ((lData >> 24) & 255));
        bStream[iOffset + 4] = (byte) ((int) ((lData >> 32) & 255));
        bStream[iOffset + 5] = (byte) ((int) ((lData >> 40) & 255));
        bStream[iOffset + 6] = (byte) ((int) ((lData >> 48) & 255));
        bStream[iOffset + 7] = (byte) ((int) ((lData >> 56) & 255));
    }

    public static int loadSmallIntForBytes(byte[] bStream, int iOffset) {
        // Unsigned 16-bit result, from 0 to 65535.
        return (bStream[iOffset] & 255) | ((bStream[iOffset + 1] & 255) << 8);
    }

    public static int loadSignedSmallIntForBytes(byte[] bStream, int iOffset) {
        // The high byte is not masked, so it sign-extends: FF FF reads as -1 and 00 80 reads as
        // -32768.
        return (bStream[iOffset] & 255) | ((bStream[iOffset + 1]) << 8);
    }

    public static int loadSmallIntForNetBytes(byte[] bStream, int iOffset) {
        return ((bStream[iOffset] & 255) << 8) | (bStream[iOffset + 1] & 255);
    }

    public static int loadInt24ForNetBytes(byte[] bStream, int iOffset) {
        // Unsigned 24-bit big-endian result, from 0 to 16777215.
        return ((bStream[iOffset] & 255) << 16) | ((bStream[iOffset + 1] & 255) << 8) | (bStream[iOffset + 2] & 255);
    }

    public static int loadByteForBytes(byte[] bStream, int iOffset) {
        return bStream[iOffset] & 255;
    }

    // Binary search; returns -1 if the list is empty or its last element is not greater than iValue.
    public static int locateLargestIndexLessThenValue(int[] iSortedList, int iValue) {
        int iLow = 0;
        int iHigh = iSortedList.length - 1;
        if (iHigh < 0 || iSortedList[iHigh] <= iValue) {
            return -1;
        }
        // Invariant: iSortedList[iHigh] is always greater than iValue, and the loop stops once
        // iLow and iHigh are adjacent. For {1, 3, 5, 7} and 4, mid 1 holds 3 so iLow becomes 1,
        // then mid 2 holds 5 so iHigh becomes 2, and the method returns 1.
        while (iLow < iHigh - 1) {
            int iMid = (iLow + iHigh) / 2;
            if (iSortedList[iMid] <= iValue) {
                iLow = iMid;
            } else {
                iHigh = iMid;
            }
        }
        return iLow;
    }

    /**
     * Same search as the int overload, over long values.
     */
    public static int locateLargestIndexLessThenValue(long[] iSortedList, long iValue) {
        int iLow = 0;
        int iHigh = iSortedList.length - 1;
        if (iHigh < 0 || iSortedList[iHigh] <= iValue) {
            return -1;
        }
        while (iLow < iHigh - 1) {
            int iMid = (iLow + iHigh) / 2;
            if (iSortedList[iMid] <= iValue) {
                iLow = iMid;
            } else {
                iHigh = iMid;
            }
        }
        return iLow;
    }

    // Reads iSizeInByte bytes as a big-endian integer.
    public static int readIntegerBytesData(byte[] bBufferData, int iSizeInByte, int iBufferStart) {
        int value = 0;
        for (int i = 0; i < iSizeInByte; i++) {
            value = (value << 8) | (bBufferData[iBufferStart] & 255);
            iBufferStart++;
        }
        return value;
    }
}
