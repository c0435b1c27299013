/*
 * Buffers recorded PCM byte chunks in one static FIFO list and hands them back as fixed 1152-byte
 * packets, joining or splitting chunks as needed. addData appends to the tail. getData returns
 * null until at least 1152 bytes are queued, then takes bytes from the head and keeps their order.
 * Because the list and the packet size are static, every caller shares the same queue until
 * clearQuery empties it.
 */
package com.evvino.live.code;

import java.util.ArrayList;
import java.util.List;

public class AudioRecordQuery {

    public static List<byte[]> query = new ArrayList<>();
    /**
     * 1152 bytes of 16-bit PCM is 576 samples, the same length as the packets that AudioTrackQuery
     * returns.
     */
    private static int pkgSize = 1152;

    public static byte[] getData() {
        byte[] ret = null;
        if (query.size() == 0) {
            return ret;
        } else {
            int tempSize = 0;
            int tempIndex = -1;
            // Finds the first chunk at which the running total reaches a packet; for example,
            // chunks of 1000 and 500 bytes reach 1500 at index 1.
            for (int i = 0; i < query.size(); i++) {
                tempSize += query.get(i).length;
                if (tempSize >= pkgSize) {
                    tempIndex = i;
                    break;
                }
            }
            if (tempIndex != -1) {
                ret = new byte[pkgSize];
                if (tempIndex == 0) {
                    byte[] data1 = query.remove(tempIndex);
                    // A single head chunk of at least 1152 bytes fills the whole packet by itself.
                    System.arraycopy(data1, 0, ret, 0, pkgSize);
                    if (data1.length - pkgSize > 0) {
                        byte[] oddData = new byte[data1.length - pkgSize];
                        System.arraycopy(data1, pkgSize, oddData, 0, data1.length - pkgSize);
                        // The unused tail goes back to index 0, so it is read before any chunk
                        // added later.
                        query.add(0, oddData);
                    }
                } else {
                    int loadSize = 0;
                    for (int i = 0; i <= tempIndex; i++) {
                        byte[] data = query.remove(0);
                        if (i != tempIndex) {
                            System.arraycopy(data, 0, ret, loadSize, data.length);
                            loadSize += data.length;
                        } else {
                            // In the 1000/500 example, all 1000 bytes are copied, then 152 come
                            // from the second chunk and its last 348 are put back at the head.
                            int addSize = pkgSize - loadSize;
                            System.arraycopy(data, 0, ret, loadSize, addSize);
                            int oddSize = data.length - addSize;
                            if (oddSize > 0) {
                                byte[] oddData = new byte[oddSize];
                                System.arraycopy(data, addSize, oddData, 0, oddSize);
                                query.add(0, oddData);
                            }
                        }
                    }
                }
                return ret;
            }
            // Reached when fewer than 1152 bytes are queued; nothing is removed.
            return ret;
        }
    }

    public static void addData(byte[] playData) {
        query.add(playData);
    }

    public static void clearQuery() {
        query.clear();
    }
}
