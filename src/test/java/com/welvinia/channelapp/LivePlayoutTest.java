/*
 * Tests live-playout channels, whose current clip depends on the wall clock. One end-to-end test
 * follows a channel whose clips rotate on a 15 s cycle; another checks that a schedule fetched
 * after the player is closed starts nothing. The remaining tests build schedules with item,
 * relative to the current time, parse them with schedule, and reach private VideoPlayerActivity
 * fields and methods by reflection: chosen injects a schedule and evaluates it, and the position
 * test calls the static position calculation directly.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LivePlayoutTest extends AppTest {
    /** Which clip of the stand-in's 15 s cycle (bulletin 6 s, ident 4 s, feature 5 s) is on. */
    private static String onNow() {
        long second = System.currentTimeMillis() / 1000 % 15;
        // For example, cycle second 7 gives ident and second 12 gives feature.
        return second < 6 ? "bulletin" : second < 10 ? "ident" : "feature";
    }

    @Test
    public void aLivePlayoutChannelPlaysTheClipOnNowThenTheNext() throws Exception {
        subscribe();
        CategoryListActivity categories = launch(CategoryListActivity.class, null);
        loadedList(categories, R.id.categoryList);
        PlayerTest.waitUntilPlaying(launch(VideoPlayerActivity.class, PlayerTest.video("1", "a.mp3?seconds=3", null, null)));
        // Keep clear of a clip change while the channel opens.
        while (System.currentTimeMillis() / 1000 % 15 % 10 != 1) {
            Thread.sleep(50);
        }
        // The loop above exits at cycle second 1 or 11, so the channel opens within bulletin or
        // feature with at least 4 s before the next change.
        tap(loadedList(categories, R.id.categoryList), "Around the Clock");
        VideoPlayerActivity activity = follow(VideoPlayerActivity.class);
        String first = onNow();
        PlayerTest.waitUntilPlaying(activity);
        assertTrue(activity.getVideoDetails().getUrl().contains(first));
        waitFor(() -> !activity.getVideoDetails().getUrl().contains(first));
        // After bulletin comes ident, and after feature the cycle wraps to bulletin; ident is
        // never the first clip because of the timed entry.
        assertTrue(activity.getVideoDetails().getUrl().contains(first.equals("bulletin") ? "ident" : "bulletin"));
        PlayerTest.waitUntilPlaying(activity);
    }

    @Test
    public void aScheduleArrivingAfterTheChannelIsLeftStartsNoPlayer() throws Exception {
        PausedExecutorService fetches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                PlayerTest.video("live", "clip.mp3?seconds=3", null, null).putExtra("scheduleid", 7L)).create().start();
        controller.stop().destroy();
        fetches.runAll();
        // Idling the main looper delivers any callback from the finished fetch; the player must
        // still be null afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getPlayer());
    }

    /**
     * Start and end are offsets in seconds from now; multiplying by 1000L keeps the arithmetic in
     * long. The id is the file name's hashCode, and the file URL carries the duration in its
     * seconds query.
     */
    private static String item(String file, int startSeconds, int endSeconds, boolean placeholder, int duration) {
        long now = System.currentTimeMillis();
        return "<video id=\"" + file.hashCode() + "\"><start>" + Util.formatMysqlDate(new Date(now + startSeconds * 1000L))
                + "</start><end>" + Util.formatMysqlDate(new Date(now + endSeconds * 1000L)) + "</end><placeholder>"
                + (placeholder ? 1 : 0) + "</placeholder><duration>" + duration + "</duration><file>"
                + "http://127.0.0.1:18080/media/" + file + ".mp3?seconds=" + duration + "</file></video>";
    }

    private static LivePlayoutSchedule schedule(String... items) throws Exception {
        return LivePlayoutSchedule.parse(new ByteArrayInputStream(("<response>" + String.join("", items) + "</response>")
                .getBytes(StandardCharsets.UTF_8)));
    }

    /** Evaluates the schedule in a player and gives the file it chose. */
    private static String chosen(LivePlayoutSchedule schedule) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // no refresh parses beside the test
        VideoPlayerActivity activity = launch(VideoPlayerActivity.class,
                PlayerTest.video("live", "clip.mp3?seconds=3", null, null));
        for (String[] field : new String[][] {{"mLivePlayoutScheduleId", null}, {"mLivePlayoutSchedule", null}}) {
            Field f = VideoPlayerActivity.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            // The cast to Object gives both ternary branches a common type, so the id field gets a
            // boxed Long and the schedule field gets the parsed schedule.
            f.set(activity, field[0].endsWith("Id") ? (Object) 7L : schedule);
        }
        Method evaluate = VideoPlayerActivity.class.getDeclaredMethod("evaluateLivePlayoutSchedule");
        evaluate.setAccessible(true);
        evaluate.invoke(activity);
        String url = activity.getVideoDetails().getUrl();
        // Takes the name between the last slash and the next dot, so a URL ending in
        // /media/b.mp3?seconds=60 gives b.
        return url.substring(url.lastIndexOf('/') + 1, url.indexOf('.', url.lastIndexOf('/')));
    }

    @Test
    public void theClipOnNowIsTheLastStartedUnlessItEndedAndIsNoPlaceholder() throws Exception {
        // Items are out of order, c is in the future, a has ended, and b started 30 s ago with 30
        // s left, so b is on now.
        assertEquals("b", chosen(schedule(item("c", 60, 90, false, 30), item("a", -90, -60, false, 30),
                item("b", -30, 30, false, 60))));
        // b ended 10 s ago and is no placeholder, so the next clip, c, is chosen.
        assertEquals("c", chosen(schedule(item("a", -90, -60, false, 30), item("b", -30, -10, false, 20),
                item("c", 20, 50, false, 30))));
        // The same timing with b as a placeholder keeps b.
        assertEquals("b", chosen(schedule(item("a", -90, -60, false, 30), item("b", -30, -10, true, 20),
                item("c", 20, 50, false, 30))));
        // Nothing has started yet, so the first clip, a, is chosen.
        assertEquals("a", chosen(schedule(item("a", 30, 60, false, 30), item("b", 60, 90, false, 30))));
        // Everything has ended with nothing upcoming, so the last started clip, b, stays.
        assertEquals("b", chosen(schedule(item("a", -90, -60, false, 30), item("b", -50, -20, false, 30))));
    }

    @Test
    public void thePositionIsTheTimeSinceTheStartWrappedForPlaceholders() throws Exception {
        Method position = VideoPlayerActivity.class.getDeclaredMethod("desiredPositionInLivePlayoutVideo",
                LivePlayoutSchedule.Video.class);
        position.setAccessible(true);
        LivePlayoutSchedule schedule = schedule(item("a", -95, 5, false, 100), item("b", -95, -65, true, 30),
                item("c", 10, 40, false, 30));
        // Invoking with a null target works because the method is static.
        long clip = (Long) position.invoke(null, schedule.getVideos().get(0));
        long placeholder = (Long) position.invoke(null, schedule.getVideos().get(1));
        // a started 95 s ago and lasts 100 s, so about 95000 ms; placeholder b also started 95 s
        // ago but lasts 30 s, so 95 mod 30 gives about 5000 ms. The upper bounds allow 3 s of test
        // delay, and c has not started, so its position is 0.
        assertTrue(clip >= 95000 && clip <= 98000);
        assertTrue(placeholder >= 5000 && placeholder <= 8000);
        assertEquals(0L, position.invoke(null, schedule.getVideos().get(2)));
    }
}
