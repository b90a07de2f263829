/* Stand-in for a Chromecast receiver device: none is present until start(), as a device joining
 * the network; it keeps what a session loaded and where playback stands. See README.md. */
package com.welvinia.stubs;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;

public class CastReceiver {
    private static CastReceiver sPresent;
    private MediaInfo mMediaInfo;
    private boolean mPlaying;
    private long mPosition;
    private long mSince;

    public static CastReceiver start() {
        sPresent = new CastReceiver();
        CastContext.castStateChanged();
        return sPresent;
    }

    public static void stop() {
        sPresent = null;
        CastContext.castStateChanged();
    }

    public static CastReceiver get() {
        return sPresent;
    }

    public void load(MediaInfo mediaInfo, boolean autoplay, long position) {
        mMediaInfo = mediaInfo;
        mPosition = position;
        mSince = SystemClock.uptimeMillis();
        mPlaying = autoplay;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(boolean playing) {
        mPosition = getPosition();
        mSince = SystemClock.uptimeMillis();
        mPlaying = playing;
    }

    public void seek(long position) {
        mPosition = position;
        mSince = SystemClock.uptimeMillis();
    }

    /**
     * While playing, the position here keeps growing by the time since the last load, play, pause
     * or seek, with no end, because nothing checks the media's length; a real Cast receiver stops
     * at the end of the media and goes idle.
     */
    public long getPosition() {
        return mPlaying ? mPosition + SystemClock.uptimeMillis() - mSince : mPosition;
    }
}
