package com.evvino.live.code;

import java.util.ArrayList;
import java.util.List;

public class AudioTrackQuery {

    private List<short[]> query = new ArrayList<>();
    /**
     * 576 shorts equal 1152 bytes, the same span as one AudioRecordQuery packet.
     */
    private int pkgSize = 576;

    /**
     * Same packet cutting as AudioRecordQuery, but in 16-bit samples. Synchronized because the
     * playback thread adds while the record thread reads.
     */
    public synchronized short[] getData() {
        short[] ret = null;
        if (query.size() == 0) {
            return ret;
        } else {
            int tempSize = 0;
            int tempIndex = -1;
            for (int i = 0; i < query.size(); i++) {
                tempSize += query.get(i).length;
                // Example: chunks of 400 and 400 reach 576 at index 1. That gives 400 plus 176
                // samples, and 224 go back to the front.
                if (tempSize >= pkgSize) {
                    tempIndex = i;
                    break;
                }
            }
            if (tempIndex != -1) {
                ret = new short[pkgSize];
                if (tempIndex == 0) {
                    short[] data1 = query.remove(tempIndex);
                    System.arraycopy(data1, 0, ret, 0, pkgSize);
                    if (data1.length - pkgSize > 0) {
                        short[] oddData = new short[data1.length - pkgSize];
                        System.arraycopy(data1, pkgSize, oddData, 0, data1.length - pkgSize);
                        query.add(0, oddData);
                    }
                } else {
                    int loadSize = 0;
                    for (int i = 0; i <= tempIndex; i++) {
                        short[] data = query.remove(0);
                        if (i != tempIndex) {
                            System.arraycopy(data, 0, ret, loadSize, data.length);
                            loadSize += data.length;
                        } else {
                            int addSize = pkgSize - loadSize;
                            System.arraycopy(data, 0, ret, loadSize, addSize);
                            int oddSize = data.length - addSize;
                            if (oddSize > 0) {
                                short[] oddData = new short[oddSize];
                                System.arraycopy(data, addSize, oddData, 0, oddSize);
                                query.add(0, oddData);
                            }
                        }
                    }
                }
                return ret;
            }
            return ret;
        }
    }

    public synchronized void addData(short[] playData) {
        query.add(playData);
    }

    public synchronized void clearQuery() {
        query.clear();
    }
}
