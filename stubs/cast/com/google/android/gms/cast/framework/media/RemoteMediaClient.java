/* Stand-in for the Google Cast framework (Google Play services), which is not served here and needs
 * a receiver device: only the members that CastController calls. See README.md. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.welvinia.stubs.CastReceiver;

/** Sends the session's commands to the receiver that is present. */
public class RemoteMediaClient {
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        CastReceiver.get().load(mediaInfo, autoplay, playPosition);
    }

    public void play() {
        CastReceiver.get().setPlaying(true);
    }

    public void pause() {
        CastReceiver.get().setPlaying(false);
    }

    public void seek(long position) {
        CastReceiver.get().seek(position);
    }

    public boolean isPlaying() {
        return CastReceiver.get().isPlaying();
    }

    public long getApproximateStreamPosition() {
        return CastReceiver.get().getPosition();
    }
}
