/*
 * Stand-in for system_server's AudioService (part of the host program, whose real class needs the
 * whole audio system): MAX_STREAM_VOLUME, one constructor with more than four parameters that
 * builds a VolumeStreamState per stream, and the volume calls a user makes. Indexes are in tenths
 * (index = volume x 10). Every call into a method the module hooks goes through the stand-in
 * framework's chain, as ART would route it to the hooks.
 */
package com.android.server.audio;

import android.content.Context;
import android.os.Looper;
import android.util.SparseIntArray;

import io.github.libxposed.api.XposedFramework;

import java.lang.reflect.Executable;

public class AudioService {

    public static final int STREAM_MUSIC = 3;

    private static int[] MAX_STREAM_VOLUME = {5, 7, 7, 15, 7, 7, 15, 7, 15, 15, 15};

    private final AudioSystemAdapter mAudioSystem;
    private final int mDevice;
    private final VolumeStreamState[] mStreamStates;

    public AudioService(Context context, AudioSystemAdapter audioSystem, Looper looper,
                        int device, int initialVolume) {
        // context and looper stand for the host's handles, which this stand-in does not need
        mAudioSystem = audioSystem;
        mDevice = device;
        mStreamStates = new VolumeStreamState[MAX_STREAM_VOLUME.length];
        for (int stream = 0; stream < mStreamStates.length; stream++) {
            mStreamStates[stream] = new VolumeStreamState(stream);
            mStreamStates[stream].mIndexMap.put(device,
                    Math.min(initialVolume * 10, mStreamStates[stream].mIndexMax));
        }
    }

    /** A volume key press: direction 1 up, -1 down, one step of ten tenths. */
    public void adjustStreamVolume(int streamType, int direction, String callingPackage) {
        call(method(VolumeStreamState.class, "adjustIndex"), mStreamStates[streamType],
                direction * 10, mDevice, callingPackage, true);
    }

    /** An absolute set of the stream's index, in tenths. */
    public void setStreamVolumeIndex(int streamType, int index, String callingPackage) {
        call(method(VolumeStreamState.class, "setIndex"), mStreamStates[streamType],
                index, mDevice, callingPackage, true);
    }

    public int getStreamIndex(int streamType) {
        return mStreamStates[streamType].getIndex(mDevice);
    }

    public int getStreamMaxIndex(int streamType) {
        return mStreamStates[streamType].mIndexMax;
    }

    public int getHalIndex(int streamType) {
        return mAudioSystem.getStreamVolumeIndex(streamType, mDevice);
    }

    private static Executable method(Class<?> cls, String name) {
        for (Executable m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) return m;
        }
        throw new IllegalArgumentException(name);
    }

    private static Object call(Executable origin, Object thiz, Object... args) {
        try {
            return XposedFramework.call(origin, thiz, args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public class VolumeStreamState {
        private final int mStreamType;
        private final SparseIntArray mIndexMap = new SparseIntArray(8);
        private int mIndexMax;

        private VolumeStreamState(int streamType) {
            mStreamType = streamType;
            call(method(VolumeStreamState.class, "updateIndexFactors"), this);
        }

        private void updateIndexFactors() {
            int max = MAX_STREAM_VOLUME[mStreamType];
            if (mStreamType == STREAM_MUSIC) {
                try {
                    max = (Integer) call(Class.forName("android.os.SystemProperties")
                            .getDeclaredMethod("getInt", String.class, int.class),
                            null, "ro.config.media_vol_steps", max);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            mIndexMax = max * 10;
            for (int i = 0; i < mIndexMap.size(); i++) {
                mIndexMap.setValueAt(i, Math.min(mIndexMap.valueAt(i), mIndexMax));
            }
        }

        int getIndex(int device) {
            return mIndexMap.get(device, 0);
        }

        private boolean adjustIndex(int deltaIndex, int device, String caller,
                                    boolean hasModifyAudioSettings) {
            return (Boolean) call(method(VolumeStreamState.class, "setIndex"), this,
                    getIndex(device) + deltaIndex, device, caller, hasModifyAudioSettings);
        }

        private boolean setIndex(int index, int device, String caller,
                                 boolean hasModifyAudioSettings) {
            int oldIndex = getIndex(device);
            int newIndex = Math.max(0, Math.min(index, mIndexMax));
            mIndexMap.put(device, newIndex);
            call(method(AudioSystemAdapter.class, "setStreamVolumeIndexAS"), mAudioSystem,
                    mStreamType, (newIndex + 5) / 10, false, device);
            return oldIndex != newIndex;
        }
    }
}
