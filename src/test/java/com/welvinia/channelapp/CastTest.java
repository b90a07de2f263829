/*
 * Covers Cast hand-over in VideoPlayerActivity using the CastReceiver helper, which each test
 * starts itself. After each test, leave ends any session with casting stopped and stops the
 * receiver so no session carries into the next test. The first test checks that the cast button
 * stays hidden during the preroll, that casting sends the main video's details and position and
 * pauses the local player, that the control view switches to a remote player, and that ending the
 * session gives the local player back. The second checks that the resume prompt is skipped while a
 * receiver is present.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.welvinia.stubs.CastReceiver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CastTest extends AppTest {
    /**
     * The content id the receiver must get: the main video's URL, not the preroll URL also passed
     * in the launch intent.
     */
    private static final String MORNING = "http://127.0.0.1:18080/media/morning.mp3?seconds=4";

    @After
    public void leave() {
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
        CastReceiver.stop();
    }

    @Test
    public void aSessionCastsTheVideoFromItsPositionAndEndingItGivesPlaybackBack() throws Exception {
        CastReceiver receiver = CastReceiver.start();
        VideoPlayerActivity activity = launch(VideoPlayerActivity.class, PlayerTest.video("101", "morning.mp3?seconds=4",
                null, "http://127.0.0.1:18080/media/preroll.mp3?seconds=1"));
        ViewGroup controls = activity.findViewById(R.id.additionalControls);
        // The cast button is taken as the last child of additionalControls, so adding a control
        // after it changes which view this finds.
        View castButton = controls.getChildAt(controls.getChildCount() - 1);
        PlayerTest.waitUntilPlaying(activity);
        assertEquals("hidden during the preroll", View.GONE, castButton.getVisibility());
        waitFor(() -> castButton.getVisibility() == View.VISIBLE);
        // More than 500 ms of local progress gives a nonzero position to hand over.
        waitFor(() -> activity.getPlayer().getCurrentPosition() > 500);
        long position = activity.getPlayer().getCurrentPosition();

        castButton.performClick();
        MediaInfo media = receiver.getMediaInfo();
        assertEquals(MORNING, media.getContentId());
        assertEquals("application/octet-stream", media.getContentType());
        assertEquals("Clip 101", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        // The receiver starts at or past the local position, so casting continues the video rather
        // than restarting it, and the local player is paused.
        assertTrue(receiver.getPosition() >= position && receiver.isPlaying());
        assertFalse(activity.getPlayer().getPlayWhenReady());
        PlayerControlView control = (PlayerControlView) Util.findViewRecursive(
                activity.findViewById(R.id.videoPlayerView), view -> view instanceof PlayerControlView);
        // While casting, the control view drives a different Player; pausing through it must pause
        // the receiver.
        assertNotSame(activity.getPlayer(), control.getPlayer());
        control.getPlayer().setPlayWhenReady(false);
        assertFalse(receiver.isPlaying());

        CastContext.getSharedInstance(activity).getSessionManager().endCurrentSession(true);
        // Ending the session puts the local player back in the control view and resumes it.
        assertSame(activity.getPlayer(), control.getPlayer());
        assertTrue(activity.getPlayer().getPlayWhenReady());
    }

    @Test
    public void whileAReceiverIsPresentTheResumePromptIsSkipped() throws Exception {
        // A saved position of 1500 ms for video 102 would normally trigger the resume prompt.
        RuntimeEnvironment.getApplication().getSharedPreferences("ResumePlayback", 0).edit().putInt("102", 1500).commit();
        CastReceiver.start();
        VideoPlayerActivity activity = launch(VideoPlayerActivity.class, PlayerTest.video("102", "weather.mp3?seconds=3", null, null));
        PlayerTest.waitUntilPlaying(activity);
        // ProgressDialog extends AlertDialog, so the latest dialog being a ProgressDialog means no
        // resume prompt appeared, and playback starting before 1500 ms confirms the saved position
        // was not used.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
        assertTrue(activity.getPlayer().getCurrentPosition() < 1500);
    }
}
