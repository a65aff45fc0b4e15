/*
 * Stand-in for system_server's AudioSystemAdapter, the host's door to the audio HAL (a device, not
 * rebuilt here): it keeps the last index sent for each stream and device.
 */
package com.android.server.audio;

import android.util.SparseIntArray;

public class AudioSystemAdapter {

    private final SparseIntArray mHalIndex = new SparseIntArray();

    public int setStreamVolumeIndexAS(int stream, int index, boolean muted, int device) {
        mHalIndex.put(stream * 31 + device, muted ? 0 : index);
        return 0;
    }

    public int getStreamVolumeIndex(int stream, int device) {
        return mHalIndex.get(stream * 31 + device, -1);
    }
}
