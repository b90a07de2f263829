/*
 * Connects the player screen to the Cast framework: setUpCasting adds a route button and registers
 * this object for cast state and session events, and detach unregisters it. The button shows only
 * while casting is permitted and a receiver is available. When a session starts, the video is
 * loaded on the receiver at the local position, the local player is paused, and the activity's
 * controls switch to a reflective Player over the remote client; when it ends, controls return to
 * the local player, which resumes.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Casts the player's current video to a Chromecast through the Google Cast framework. While a
 * session runs, the local player is paused and the control view drives the receiver.
 */
class CastController implements ICastController, CastStateListener, SessionManagerListener<CastSession> {
    /**
     * Supplies the video details, title, live flag and local player, and receives
     * setPlayerControl.
     */
    private final VideoPlayerActivity mActivity;
    private final CastContext mCastContext;
    private MediaRouteButton mCastButton;
    /**
     * False until permitCasting(true), so the button starts hidden.
     */
    private boolean mPermitted = false;

    CastController(VideoPlayerActivity activity) {
        mActivity = activity;
        mCastContext = CastContext.getSharedInstance(activity);
    }

    @Override
    public void setUpCasting(Activity activity) {
        mCastButton = new MediaRouteButton(activity);
        CastButtonFactory.setUpMediaRouteButton(activity, mCastButton);
        ((ViewGroup) activity.findViewById(R.id.additionalControls)).addView(mCastButton);
        mCastContext.addCastStateListener(this);
        mCastContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
        // Sets the first visibility, since no state callback may arrive until receivers change.
        updateCastButton();
    }

    @Override
    public void detach() {
        // The shared context keeps listeners until they are removed; without this the activity
        // would still get callbacks after it is gone.
        mCastContext.removeCastStateListener(this);
        mCastContext.getSessionManager().removeSessionManagerListener(this, CastSession.class);
    }

    @Override
    public void permitCasting(boolean permit) {
        mPermitted = permit;
        updateCastButton();
    }

    @Override
    public boolean canCast() {
        // Any state other than no devices counts, including connecting and connected.
        return mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
    }

    @Override
    public void onPlayerCreated() {
        // A session that is already running takes the new video too.
        CastSession session = mCastContext.getSessionManager().getCurrentCastSession();
        if (session != null) {
            // The session id is not read by onSessionStarted, so null is passed.
            onSessionStarted(session, null);
        }
    }

    @Override
    public void onCastStateChanged(int newState) {
        updateCastButton();
    }

    private void updateCastButton() {
        // Null before setUpCasting; permission changes made earlier take effect through the call
        // at the end of setUpCasting.
        if (mCastButton != null) {
            mCastButton.setVisibility(mPermitted && canCast() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        VideoPlayerActivity.VideoDetails details = mActivity.getVideoDetails();
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, mActivity.getMediaTitle());
        // Content type is derived from the URL; stream type is live or buffered by the activity's
        // live flag.
        MediaInfo mediaInfo = new MediaInfo.Builder(details.getUrl())
                .setContentType(Util.getContentTypeByUrl(details.getUrl()))
                .setStreamType(mActivity.isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();
        Player localPlayer = mActivity.getPlayer();
        RemoteMediaClient client = session.getRemoteMediaClient();
        // Autoplay is on and the receiver starts at the local position in milliseconds, or at 0
        // when there is no local player yet.
        client.load(mediaInfo, true, localPlayer == null ? 0 : localPlayer.getCurrentPosition());
        if (localPlayer != null) {
            // Paused, not released, so onSessionEnded can resume the same player.
            localPlayer.setPlayWhenReady(false);
        }
        // From here the control view's play, pause and seek reach the receiver.
        mActivity.setPlayerControl(remotePlayer(client));
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        Player localPlayer = mActivity.getPlayer();
        // Passes null when there is no local player; resuming is then skipped.
        mActivity.setPlayerControl(localPlayer);
        if (localPlayer != null) {
            localPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * The receiver as a Player for the control view: play, pause, seek and position go to the
     * receiver; everything else answers as an empty player does.
     */
    private static Player remotePlayer(final RemoteMediaClient client) {
        // A dynamic proxy implements the whole Player interface, so only the methods the controls
        // call need real answers.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getApplicationLooper":
                                return Looper.getMainLooper();
                            case "getPlaybackState":
                                // Reported ready at all times, whatever the receiver is doing.
                                return Player.STATE_READY;
                            case "getPlayWhenReady":
                            case "isPlaying":
                                return client.isPlaying();
                            case "setPlayWhenReady":
                                if ((Boolean) args[0]) {
                                    client.play();
                                } else {
                                    client.pause();
                                }
                                return null;
                            case "seekTo":
                                // The position is the last argument, which covers both
                                // seekTo(position) and seekTo(windowIndex, position); the window
                                // index is ignored.
                                client.seek((Long) args[args.length - 1]);
                                return null;
                            case "getCurrentPosition":
                            case "getContentPosition":
                                // An estimate from the client, in milliseconds.
                                return client.getApproximateStreamPosition();
                            case "getDuration":
                                // Unknown, since the receiver's length is never queried.
                                return C.TIME_UNSET;
                            case "equals":
                                // Identity equality and hash keep the proxy consistent when
                                // compared with itself or stored in collections.
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                        }
                        // Every other method gets a neutral default by return type: false, zero,
                        // an empty timeline or default parameters, else null, which a void method
                        // ignores.
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) {
                            return false;
                        } else if (type == int.class) {
                            return 0;
                        } else if (type == long.class) {
                            return 0L;
                        } else if (type == float.class) {
                            return 0f;
                        } else if (type == Timeline.class) {
                            return Timeline.EMPTY;
                        } else if (type == PlaybackParameters.class) {
                            return PlaybackParameters.DEFAULT;
                        }
                        return null;
                    }
                });
    }
}
