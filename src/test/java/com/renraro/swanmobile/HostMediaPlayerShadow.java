/*
 * Reports a started sound as playing until its registered duration has passed on the wall clock,
 * or for as long as it loops.
 */
package com.renraro.swanmobile;

import android.media.MediaPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays a sound in real time, as a phone's player does, rather than by the main looper's clock. */
@Implements(MediaPlayer.class)
public class HostMediaPlayerShadow extends ShadowMediaPlayer {
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        // The time is taken after super.start on every start, so a restart plays the full duration
        // again.
        startedAt = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected boolean isPlaying() {
        return super.isPlaying() && (isLooping() || System.currentTimeMillis() - startedAt < getDurationRaw());
    }
}
