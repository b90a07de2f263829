/*
 * Tests VideoPlayerActivity playback: a free video's preroll followed by the main video and
 * closing at the end, seeking blocked during the preroll, saving and resuming the position, the
 * subtitle toggle, live-channel controls, and media keys. The video helper builds the launch
 * intent that CastTest and LivePlayoutTest also use. waitUntilPlaying polls until the player is
 * ready and set to play, and seekKey sends a fast-forward key whose return value shows whether the
 * activity allowed a seek. Resume positions live in the ResumePlayback preferences, keyed by video
 * id, in milliseconds.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PlayerTest extends AppTest {
    static Intent video(String id, String url, String captions, String preroll) {
        // The title is always Clip plus the id and freeview is true; captions and preroll may be
        // null when a test needs neither.
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("id", id).putExtra("title", "Clip " + id).putExtra("freeview", true)
                .putExtra("url", "http://127.0.0.1:18080/media/" + url)
                .putExtra("subtitleUrl", captions).putExtra("preroll", preroll);
    }

    static void waitUntilPlaying(VideoPlayerActivity activity) throws InterruptedException {
        // The null check comes first because the player may not exist yet, for example while the
        // resume prompt is shown; STATE_READY alone is not enough because a paused player is also
        // ready.
        waitFor(() -> activity.getPlayer() != null && activity.getPlayer().getPlaybackState() == Player.STATE_READY
                && activity.getPlayer().getPlayWhenReady());
    }

    static boolean seekKey(VideoPlayerActivity activity) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
    }

    @Test
    public void aFreeVideoPlaysItsPrerollThenTheVideoThenCloses() throws Exception {
        // The label, categoryId and searchQuery extras open the list; an empty query lists a
        // category rather than search results.
        VideoListActivity list = launch(VideoListActivity.class, new Intent().putExtra("label", "News")
                .putExtra("categoryId", "10").putExtra("searchQuery", ""));
        tap(loadedList(list, R.id.videoList), "Morning Report");
        VideoPlayerActivity activity = follow(VideoPlayerActivity.class);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.prerollMessage), shadowOf(dialog).getMessage().toString());
        waitUntilPlaying(activity);
        assertFalse("no seeking in the preroll", seekKey(activity));
        // Seek keys are refused during the preroll, so the first accepted key marks the start of
        // the main video.
        waitFor(() -> seekKey(activity));
        waitFor(() -> activity.getPlayer().getCurrentPosition() > 500);
        // After more than 500 ms the saved position for id 101 is positive.
        activity.saveResumePosition();
        assertTrue(activity.getSharedPreferences("ResumePlayback", 0).getInt("101", 0) > 0);
        waitFor(activity::isFinishing);
        // Once the video plays to its end the activity finishes and removes the saved position, so
        // a watched video is not offered for resume.
        assertFalse(activity.getSharedPreferences("ResumePlayback", 0).contains("101"));
    }

    @Test
    public void theControlViewSeeksOnlyOutsideThePreroll() throws Exception {
        VideoPlayerActivity activity = launch(VideoPlayerActivity.class, video("101", "morning.mp3?seconds=30", null,
                "http://127.0.0.1:18080/media/preroll.mp3?seconds=20"));
        waitUntilPlaying(activity);
        activity.findViewById(R.id.exo_ffwd).performClick();
        // During the 20 s preroll fast-forward has no effect, so the position stays under 5 s.
        assertTrue(activity.getPlayer().getCurrentPosition() < 5000);
        waitFor(() -> seekKey(activity));
        activity.findViewById(R.id.exo_ffwd).performClick();
        // Once the main video has started, a single fast-forward must jump at least 15 s.
        assertTrue(activity.getPlayer().getCurrentPosition() >= 15000);
    }

    @Test
    public void leavingSavesThePositionAndResumeStartsThere() throws Exception {
        Intent intent = video("102", "weather.mp3?seconds=3", null, null);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        waitUntilPlaying(controller.get());
        waitFor(() -> controller.get().getPlayer().getCurrentPosition() > 1000);
        // Pausing, stopping and destroying the activity must save a position past the 1000 ms
        // already played.
        controller.pause().stop().destroy();
        int saved = RuntimeEnvironment.getApplication().getSharedPreferences("ResumePlayback", 0).getInt("102", 0);
        assertTrue(saved > 1000);

        VideoPlayerActivity activity = launch(VideoPlayerActivity.class, intent);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to resume watching this video?", shadowOf(prompt).getMessage().toString());
        assertEquals("Play from beginning", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The prompt's neutral button restarts from the beginning; the positive one resumes at or
        // after the saved position.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntilPlaying(activity);
        assertTrue(activity.getPlayer().getCurrentPosition() >= saved);
    }

    @Test
    public void theSubtitleToggleShowsForCaptionsAndSwitchesTheTextTrack() throws Exception {
        VideoPlayerActivity activity = launch(VideoPlayerActivity.class,
                video("101", "morning.mp3?seconds=4", "http://127.0.0.1:18080/media/captions.vtt", null));
        waitUntilPlaying(activity);
        View toggle = activity.findViewById(R.id.subtitleToggle);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        // With captions on, the selection at renderer index 2 becomes non-null, and toggling again
        // clears it; without a captions URL the toggle is hidden.
        waitFor(() -> activity.getPlayer().getCurrentTrackSelections().get(2) != null);
        toggle.performClick();
        waitFor(() -> activity.getPlayer().getCurrentTrackSelections().get(2) == null);

        VideoPlayerActivity plain = launch(VideoPlayerActivity.class, video("102", "weather.mp3?seconds=3", null, null));
        waitUntilPlaying(plain);
        assertEquals(View.GONE, plain.findViewById(R.id.subtitleToggle).getVisibility());
    }

    @Test
    public void aLiveChannelPlaysAfterTheSubscriptionCheckWithoutPositionOrSeeking() throws Exception {
        subscribe();
        CategoryListActivity categories = launch(CategoryListActivity.class, null);
        tap(loadedList(categories, R.id.categoryList), "Live Channel");
        VideoPlayerActivity activity = follow(VideoPlayerActivity.class);
        waitUntilPlaying(activity);
        // A live channel hides the position, progress bar and duration and refuses seek keys.
        assertEquals(View.GONE, activity.findViewById(R.id.exo_position).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.exo_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.exo_duration).getVisibility());
        assertFalse(seekKey(activity));
    }

    @Test
    public void mediaKeysPlayAndPauseAndBackCloses() throws Exception {
        VideoPlayerActivity activity = launch(VideoPlayerActivity.class, video("102", "weather.mp3?seconds=3", null, null));
        waitUntilPlaying(activity);
        // onKeyUp receives a null KeyEvent, so the key handling must rely on the key code alone;
        // play/pause toggles, play and pause set the state directly.
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        assertFalse(activity.getPlayer().getPlayWhenReady());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY, null);
        assertTrue(activity.getPlayer().getPlayWhenReady());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PAUSE, null);
        assertFalse(activity.getPlayer().getPlayWhenReady());
        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
