/*
 * Keeps stream volumes in one static map shared by every AudioManager shadow; Host clears the map
 * for each test.
 */
package com.renraro.swanmobile;

import android.media.AudioManager;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** One volume a stream for the whole phone, whichever context's AudioManager sets or reads it. */
@Implements(AudioManager.class)
public class HostAudioShadow extends ShadowAudioManager {
    static final Map<Integer, Integer> volumes = new HashMap<>();

    @Override
    @Implementation
    protected int getStreamVolume(int streamType) {
        // A stream that was never set reads as DEFAULT_VOLUME.
        return volumes.getOrDefault(streamType, DEFAULT_VOLUME);
    }

    @Override
    @Implementation
    protected void setStreamVolume(int streamType, int index, int flags) {
        super.setStreamVolume(streamType, index, flags);
        // Stores the volume the superclass kept after setting it, so any clamping it applies
        // carries over to every reader.
        volumes.put(streamType, super.getStreamVolume(streamType));
    }
}
